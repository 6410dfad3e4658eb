/*
 * Shows a document message as an underlined link and opens its file URL in a browser on tap. The
 * title is inserted into the underlined string resource and parsed as HTML. The version check
 * picks the non-deprecated fromHtml overload on Android N and later.
 */
package com.garberen.android.ui.messages.cards

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.widget.TextView
import com.garberen.android.messagable.Document
import com.niido.niidomd.R

class DocumentViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
{
    fun bind(document: Document) {
        val title = itemView.context.getString(R.string.underlined, document.title)
        itemView.findViewById<TextView>(R.id.messagableDocumentLinkView).text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)
            else
                @Suppress("DEPRECATION") Html.fromHtml(title)
        itemView.findViewById<TextView>(R.id.messagableDocumentLinkView).setOnClickListener {
            // Make sure the url starts with http
            val url = document.fileUrl
            // A URL without an http or https prefix is skipped, so a tap on such a link does
            // nothing; ACTION_VIEW is only sent for web URLs.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Open url in browser
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                itemView.context.startActivity(intent)
            }
        }
    }
}
