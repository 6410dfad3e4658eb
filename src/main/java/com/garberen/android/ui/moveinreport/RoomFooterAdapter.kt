/*
 * Wraps the room items list with one row above it holding a skip button and one row below it
 * holding next, save and duplicate buttons, each wired to a callback given at construction. The
 * wrapper base class takes the header and footer counts from this adapter and the body rows from
 * the wrapped RoomItemsAdapter, so five room items make seven rows. Labels, visibility and
 * listeners are all set when a holder is created and nothing is redone on bind, so the room name
 * and flags stay as passed in and showing different ones needs a new adapter.
 */
package com.garberen.android.ui.moveinreport

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garberen.android.util.inflate
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter
import com.niido.niidomd.R

class RoomFooterAdapter(
    private val adapter: RoomItemsAdapter,
    private val firstRunThrough: Boolean,
    private val name: String,
    private val subtitle: String?,
    private val canDuplicate: Boolean,
    private val canSkip: Boolean,
    private val onCompleteRoom: () -> Unit,
    private val onDuplicateRoom: () -> Unit,
    private val onSkipRoom: () -> Unit,
    private val onSaveRoom: () -> Unit) : AbstractHeaderFooterWrapperAdapter<RoomFooterAdapter.SkipButtonViewHolder, RoomFooterAdapter.ButtonsViewHolder>() {

    init {
        // Wraps the room items adapter
        setAdapter(adapter)
    }

    // Creates the skip button row
    override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int): SkipButtonViewHolder {
        return SkipButtonViewHolder(parent.inflate(R.layout.row_move_in_skip_button)).apply {
            itemView.apply {
                findViewById<Button>(R.id.skipRoomButton).setOnClickListener { onSkipRoom() }
                // The room name fills the format argument of the skip button's string resource.
                findViewById<Button>(R.id.skipRoomButton).text = context.getString(R.string.row_move_in_skip_button_text, name)
                // GONE leaves no empty space for the button when the room cannot be skipped, but
                // the header row is still counted.
                findViewById<Button>(R.id.skipRoomButton).visibility = if (canSkip) View.VISIBLE else View.GONE
            }
        }
    }

    // Creates the next / save / duplicate buttons row
    override fun onCreateFooterItemViewHolder(parent: ViewGroup, viewType: Int): ButtonsViewHolder {
        return ButtonsViewHolder(parent.inflate(R.layout.row_move_in_next_button)).apply {
            itemView.apply {
                // firstRunThrough is the room screen's flag: the first run through shows
                // the next button on every room, editing a single room shows save in its place, so
                // exactly one of the two is visible.
                findViewById<Button>(R.id.nextRoomButton).visibility = if (firstRunThrough) View.VISIBLE else View.GONE
                findViewById<Button>(R.id.nextRoomButton).setOnClickListener { onCompleteRoom() }
                findViewById<Button>(R.id.saveRoomButton).visibility = if (firstRunThrough) View.GONE else View.VISIBLE
                findViewById<Button>(R.id.saveRoomButton).setOnClickListener { onSaveRoom() }
                // This depends only on canDuplicate and not on firstRunThrough, so duplicate can
                // sit beside either next or save.
                findViewById<Button>(R.id.duplicateRoomButton).visibility = if (canDuplicate) View.VISIBLE else View.GONE
                findViewById<Button>(R.id.duplicateRoomButton).setOnClickListener { onDuplicateRoom() }
                // The room name is passed as the format argument, as in the skip button's label.
                findViewById<Button>(R.id.duplicateRoomButton).text = context.getString(R.string.row_move_in_duplicate_button_text, name)
            }
        }
    }

    override fun onBindHeaderItemViewHolder(holder: SkipButtonViewHolder, position: Int) {
    }

    override fun onBindFooterItemViewHolder(holder: ButtonsViewHolder, position: Int) {
    }

    // One skip button row
    override fun getHeaderItemCount(): Int {
        return 1
    }

    // One buttons row
    override fun getFooterItemCount(): Int {
        return 1
    }


    class SkipButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ButtonsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
