/*
 * A plain holder for the pet list's footer row, with no binding.
 */
package com.garberen.android.ui.pets

import android.support.v7.widget.RecyclerView
import android.view.View

class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
