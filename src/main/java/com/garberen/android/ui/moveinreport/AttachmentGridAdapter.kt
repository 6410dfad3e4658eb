/*
 * Shows attachment thumbnails in a grid and appends one cell that calls onAddPhoto when tapped.
 * Every other position loads its image from the attachment's URL, or failing that from its file
 * path.
 */
package com.garberen.android.ui.moveinreport

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.niido.niidomd.R
import java.io.File

class AttachmentGridAdapter(
    private val itemAttachments: List<Attachment>,
    val onAddPhoto: () -> Unit
) : BaseAdapter() {

    /**
     * The extra cell is for adding photos: two attachments give 3 cells, and the add cell is at
     * position 2.
     */
    override fun getCount(): Int = itemAttachments.size + 1

    override fun getItemId(position: Int): Long = 0

    override fun getItem(position: Int): Any {
        return if (position < itemAttachments.size) itemAttachments[position].id else ""
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The last cell is the "add photo" button
        if (position == itemAttachments.size) {
            return parent.inflate(R.layout.move_in_report_add_photo).apply {
                setOnClickListener { onAddPhoto() }
            }
        }

        // A recycled view is reused only when it is an ImageView; otherwise the attachment layout
        // is inflated and only its image view is returned as the cell.
        val imageView = convertView as? ImageView ?:
                parent.inflate(R.layout.move_in_report_attachment_image)
                        .findViewById<ImageView>(R.id.moveInReportAttachmentImage)

        val attachment = itemAttachments[position]

        when {
            // A URL wins over a file, and with neither set a recycled view keeps its old image.
            attachment.url != null -> imageView.loadImage(attachment.url)
            attachment.file != null -> imageView.loadImage(attachment.file.absolutePath)
        }

        return imageView
    }

    data class Attachment(val id: String, val url: String?, val file: File?) {
        constructor(id: String, url: String) : this(id, url, null)
        constructor(id: String, file: File) : this(id, null, file)
    }

}
