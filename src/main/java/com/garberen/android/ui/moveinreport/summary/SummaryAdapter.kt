/*
 * Wraps RoomsAdapter with one fixed title row above the rooms and one finish row below them,
 * handing the room adapter to the base class at construction. Neither extra row carries data, so
 * their bind methods do nothing. The finish row's button only forwards to the onFinishClick
 * callback.
 */
package com.garberen.android.ui.moveinreport.summary

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.garberen.android.util.inflate
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter
import com.niido.niidomd.R

import kotlinx.android.synthetic.main.row_move_in_rooms_finish.view.*

class SummaryAdapter(
    private val adapter: RoomsAdapter,
    private val onFinishClick: () -> Unit
) : AbstractHeaderFooterWrapperAdapter<SummaryAdapter.TitleViewHolder, SummaryAdapter.FinishViewHolder>() {

  init {
    setAdapter(adapter)
  }

  // One title row above the rooms and one finish row below them
  override fun getHeaderItemCount() = 1

  override fun getFooterItemCount() = 1

  // Creates the title row shown above the rooms
  override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int) = TitleViewHolder(parent.inflate(R.layout.row_move_in_rooms_title))

  override fun onBindHeaderItemViewHolder(holder: TitleViewHolder, position: Int) {
  }

  // Creates the finish row shown below the rooms
  override fun onCreateFooterItemViewHolder(parent: ViewGroup, viewType: Int): FinishViewHolder {
    val finishViewHolder = FinishViewHolder(parent.inflate(R.layout.row_move_in_rooms_finish))
    // Set once when the row is created, since the row has no per-position data to rebind.
    finishViewHolder.itemView.finishReport.setOnClickListener {
      onFinishClick()
    }
    return finishViewHolder
  }

  override fun onBindFooterItemViewHolder(holder: FinishViewHolder, position: Int) {
  }

  class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view)

  class FinishViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
