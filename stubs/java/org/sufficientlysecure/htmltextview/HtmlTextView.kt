// Stand-in for HtmlTextView (org.sufficientlysecure:html-textview): a TextView that renders HTML.
package org.sufficientlysecure.htmltextview

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.widget.TextView

class HtmlTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    /**
     * Shows the HTML as styled text; links are made clickable by the caller's movement method.
     */
    fun setHtml(html: String) {
        @Suppress("DEPRECATION")
        text = Html.fromHtml(html)
    }
}
