/*
 * A ListAdapter for pets: each list passed to submitList is diffed against the current one, and
 * only the rows that changed are updated.
 */
package com.garberen.android.ui.pets

import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.view.ViewGroup
import com.garberen.android.model.Pet
import com.garberen.android.util.inflate
import com.niido.niidomd.R

class PetsAdapter : ListAdapter<Pet, PetViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PetViewHolder =
            parent.inflate(R.layout.pets_list_item).let(::PetViewHolder)

    override fun onBindViewHolder(holder: PetViewHolder, position: Int) =
            getItem(position).let(holder::bind)

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Pet>() {
            // Rows are matched by id, so an edited pet counts as a change to its row rather than a
            // removal and an insertion.
            override fun areItemsTheSame(oldItem: Pet, newItem: Pet): Boolean =
                    oldItem.id == newItem.id

            // Uses Pet's equals to decide whether a matched row needs rebinding.
            override fun areContentsTheSame(oldItem: Pet, newItem: Pet): Boolean =
                    oldItem == newItem

        }
    }
}
