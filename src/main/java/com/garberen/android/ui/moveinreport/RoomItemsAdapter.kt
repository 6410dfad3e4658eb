/*
 * Lists the items of one room, each with a switch for no problems, an issue text field and a grid
 * of photos, and keeps the user's edits in the shared RoomItemState objects. Binding stores the
 * row's position in the item view's tag and fills the views from the state, and the listeners
 * attached once at creation read that tag to write edits back to the matching state. Attachment
 * changes replace an item's list and redraw its row, which builds a fresh grid adapter; grid taps
 * report add and remove requests through the constructor callbacks.
 */
package com.garberen.android.ui.moveinreport

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.ui.views.FullHeightGridView
import com.garberen.android.util.inflate
import com.niido.niidomd.R
import java.io.File

class RoomItemsAdapter(
    val roomItemStates: List<RoomItemState>,
    val onAddPhotoClick: (roomItemId: String) -> Unit,
    val onRemovePhoto: (roomItemId: String, id: String) -> Unit
) : RecyclerView.Adapter<RoomItemsAdapter.RoomItemViewHolder>() {

    /**
     * An unknown roomItemId is ignored. The list is replaced rather than mutated, so the grid
     * adapter from the last bind still holds the old list until notifyItemChanged rebinds the row.
     */
    fun addAttachment(roomItemId: String, attachmentId: String, file: File) {
        roomItemStates.firstOrNull { it.id == roomItemId }?.let {
            it.itemAttachments = it.itemAttachments + AttachmentGridAdapter.Attachment(id = attachmentId, file = file)
            notifyItemChanged(roomItemStates.indexOf(it))
        }
    }

    fun removeAttachment(roomItemId: String, attachmentId: String) {
        roomItemStates.firstOrNull { it.id == roomItemId }?.let {
            it.itemAttachments = it.itemAttachments.filter { it.id != attachmentId }
            notifyItemChanged(roomItemStates.indexOf(it))
        }
    }

    override fun getItemCount(): Int {
        return roomItemStates.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomItemViewHolder {
        return parent.inflate(R.layout.row_move_in_report_item).let {

            it.findViewById<EditText>(R.id.moveInReportItemIssueText).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The bound position is kept in the item view's tag
                    (it.tag as Int).let {
                        // This also fires for setText during bind and from the switch listener, so
                        // those writes reach the state too; binding a null issueText stores it
                        // back as an empty string.
                        roomItemStates[it].issueText = s.toString()
                    }
                }
            })

            // Tapping anywhere on the name row flips the switch, which runs the switch listener
            // below.
            it.findViewById<LinearLayout>(R.id.moveInReportItemNameLayout).setOnClickListener { _ ->
                it.findViewById<SwitchCompat>(R.id.moveInReportItemSwitch).toggle()
            }

            it.findViewById<SwitchCompat>(R.id.moveInReportItemSwitch).setOnCheckedChangeListener { _, isChecked ->

                (it.tag as Int).let { position ->
                    val roomItem = roomItemStates[position]
                    // Bind sets the switch from the stored flag, so only the user's toggle finds the
                    // flag still at its old value.
                    val toggledByUser = roomItem.hasIssue == isChecked
                    // The switch means no problems, so it is stored inverted: checked gives
                    // hasIssue false and shows the no-problems text in place of the issue field.
                    roomItem.hasIssue = !isChecked
                    it.findViewById<TextView>(R.id.noProblemsText).visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
                    it.findViewById<LinearLayout>(R.id.moveInReportItemIssueLayout).visibility = if (isChecked) View.GONE else View.VISIBLE

                    val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (isChecked) {
                        it.findViewById<EditText>(R.id.moveInReportItemIssueText).clearFocus()
                        imm.hideSoftInputFromWindow(it.findViewById<EditText>(R.id.moveInReportItemIssueText).windowToken, 0)
                        // Turning the switch on clears the issue field; its text watcher then
                        // empties the row's issue text too.
                        it.findViewById<EditText>(R.id.moveInReportItemIssueText).setText("")
                    } else if (toggledByUser) {
                        // The keyboard is raised only when the user turned no problems off, not
                        // when a bind restores an unchecked switch.
                        it.findViewById<EditText>(R.id.moveInReportItemIssueText).requestFocus()
                        imm.showSoftInput(it.findViewById<EditText>(R.id.moveInReportItemIssueText), InputMethodManager.SHOW_IMPLICIT)
                    }
                }
            }
            RoomItemViewHolder(it)
        }
    }

    override fun onBindViewHolder(holder: RoomItemViewHolder, position: Int) {
        holder.itemView.apply {
            // The tag is set first because the setText and isChecked calls below fire the
            // listeners, and those listeners read it to find the state they write.
            tag = position
            val roomItem = roomItemStates[position]
            findViewById<TextView>(R.id.moveInReportItemName).text = roomItem.name
            findViewById<EditText>(R.id.moveInReportItemIssueText).setText(roomItem.issueText)
            findViewById<SwitchCompat>(R.id.moveInReportItemSwitch).isChecked = !roomItem.hasIssue

            findViewById<FullHeightGridView>(R.id.moveInReportItemImageGridView).let {
                it.adapter = AttachmentGridAdapter(roomItem.itemAttachments, { onAddPhotoClick(roomItem.id) })
                // This position is the grid cell, not the row; cells past the attachments are the
                // add button, so only attachment cells request removal.
                it.setOnItemClickListener { _, _, position, _ ->
                    if (position < roomItem.itemAttachments.size) {
                        onRemovePhoto(roomItem.id, roomItem.itemAttachments[position].id)
                    }
                }
            }
        }
    }

    class RoomItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    data class RoomItemState(val id: String, val name: String, var itemAttachments: List<AttachmentGridAdapter.Attachment>, var issueText: String?, var hasIssue: Boolean)
}
