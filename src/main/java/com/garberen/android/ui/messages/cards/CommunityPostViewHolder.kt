/*
 * Binds a community post row: subject and description text, plus an optional photo. When a photo
 * URL exists, the photo view is shown and loaded through loadImage with a listener that hides the
 * view again if loading fails. Tapping the photo opens a fullscreen dialog with the same image.
 * Without a URL the view is hidden. Both branches set visibility explicitly because recycled rows
 * keep whatever state the previous post left.
 */
package com.garberen.android.ui.messages.cards

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garberen.android.messagable.CommunityPost
import com.garberen.android.util.loadImage
import com.niido.niidomd.R

class CommunityPostViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
{
    fun bind(communityPost: CommunityPost)
    {
        itemView.findViewById<TextView>(R.id.messagableCommunityPostSubject).text =
            communityPost.subject

        itemView.findViewById<TextView>(R.id.messagableCommunityPostDescription).text =
            communityPost.description

        // Setup post photo
        if (communityPost.photoUrl != null) {

            // Reset to visible first, since a recycled view may have been hidden by an earlier
            // post without a photo or by an earlier failed load.
            itemView.findViewById<ImageView>(R.id.messagableCommunityPostPhoto).visibility =
                View.VISIBLE

            itemView.findViewById<ImageView>(R.id.messagableCommunityPostPhoto).loadImage(
                url = communityPost.photoUrl,
                listener = object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        itemView.findViewById<ImageView>(R.id.messagableCommunityPostPhoto).visibility =
                            View.GONE
                        // Hiding the view is the only extra failure handling; returning false lets
                        // Glide still pass the failure on to the target as usual.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves it to Glide to put the loaded drawable into the
                        // view.
                        return false
                    }

                })

            // The listener is only attached in this branch; in the else branch the view is gone,
            // so it cannot be tapped.
            itemView.findViewById<ImageView>(R.id.messagableCommunityPostPhoto).setOnClickListener {
                showPhotoDialog(communityPost.photoUrl)
            }

        } else {
            itemView.findViewById<ImageView>(R.id.messagableCommunityPostPhoto).visibility =
                View.GONE
        }
    }

    /**
     * Because the dialog is not cancelable, the back key does not close it; tapping the fullscreen
     * photo is the way to dismiss it.
     */
    private fun showPhotoDialog(url: String) {
        val dialog = Dialog(itemView.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.fullscreen_image_view_layout)

        val fullscreenPhoto = dialog.findViewById<ImageView>(R.id.fullscreenPhoto)
        fullscreenPhoto.loadImage(url)
        fullscreenPhoto.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
