/*
 * Binds each MoveInReportRoom to a row showing its nickname, a completed indicator and the names
 * of its items flagged with an issue; tapping a row hands the room to onRoomClick.
 */
package com.garberen.android.ui.moveinreport.summary

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.garberen.android.model.MoveInReportItem
import com.garberen.android.model.MoveInReportRoom
import com.garberen.android.util.inflate
import com.niido.niidomd.R

import kotlinx.android.synthetic.main.row_move_in_rooms_room.view.*

class RoomsAdapter(private val onRoomClick: (MoveInReportRoom) -> Unit) : RecyclerView.Adapter<RoomsAdapter.RoomViewHolder>() {

  // Replaced whole by the owner, which must call notifyDataSetChanged itself because the setter
  // does not.
  var rooms: List<MoveInReportRoom> = emptyList()

  override fun getItemCount(): Int = rooms.size

  // Reused as the joinToString transform so that each issue item contributes its name.
  private object ItemNameSelector : (MoveInReportItem) -> String {
    override fun invoke(item: MoveInReportItem): String {
      return item.name
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder = RoomViewHolder(parent.inflate(R.layout.row_move_in_rooms_room))

  override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
    val room = rooms[position]
    holder.itemView.apply {
      // Skipped rooms use the formatted string with the nickname inserted; other rooms show the
      // nickname as is.
      roomName.text = if (room.skipped)
        context.getString(R.string.row_move_in_rooms_room_name_skipped, room.nickname)
      else room.nickname

      roomCompleteIndicator.visibility = if (room.completed) View.VISIBLE else View.GONE
      setOnClickListener { onRoomClick(room) }

      roomItemsLayout.visibility = if (room.moveInReportItems.any { item -> item.hasIssue }) View.VISIBLE else View.GONE
      // Names are joined with the default ", " separator. Items A with an issue, B without one and
      // C with one give "A, C". With no issues the text is empty and the layout is gone.
      roomItemsNames.text = room.moveInReportItems.filter { item -> item.hasIssue }.joinToString(transform = ItemNameSelector)
    }
  }

  class RoomViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
