/*
 * Wraps PetsAdapter in EmptyStateAdapter and adds a footer row whose button calls the onClick
 * given by the owner.
 */
package com.garberen.android.ui.pets

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garberen.android.R.id.petsListFooterButton
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.EmptyStateAdapter
import com.garberen.android.util.inflate
import com.niido.niidomd.R

class PetsFooterAdapter(
    petsAdapter: PetsAdapter,
    private val onClick: () -> Unit
) : EmptyStateAdapter() {

    init {
        // The pets adapter is wrapped during construction, before the RecyclerView can ask this
        // adapter for rows.
        wrapAdapter(petsAdapter)
    }

    override fun onCreateFooterViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder =
            parent.inflate(R.layout.pets_list_footer_view)
                    .also {
                        val button: Button = it.findViewById(petsListFooterButton)
                        // With a 500 ms debounce, a quick double tap calls onClick only once
                        // instead of opening registration twice.
                        button.setOnClickListener(object : DebouncedClickListener(500L) {
                            override fun onDebouncedClick(v: View) {
                                onClick()
                            }
                        })
                    }.let(::FooterViewHolder)
}
