/*
 * Holds a RecyclerView row built from the row_mindbody_logo layout through the parent's inflate
 * helper; the holder binds no data to it.
 */
package com.garberen.android.ui.purchase

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.garberen.android.util.inflate
import com.niido.niidomd.R

class MindBodyLogoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        fun create(parent: ViewGroup): MindBodyLogoViewHolder {
            return MindBodyLogoViewHolder(parent.inflate(R.layout.row_mindbody_logo))
        }
    }
}
