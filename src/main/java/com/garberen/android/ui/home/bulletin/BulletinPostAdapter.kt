/*
 * Binds community posts into RecyclerView rows showing the author, text, age and an optional
 * photo. Rows for the user's own posts show an options button that leads to a delete confirmation;
 * other rows show a reply button whose label and callback depend on whether the post has a
 * mainMessageId. Confirming a delete sends an archive request for that post and, on success,
 * assigns a filtered list to items, whose setter redraws every row. Tapping a photo opens it in a
 * fullscreen dialog that closes when the image is tapped.
 */
package com.garberen.android.ui.home.bulletin

import android.app.Dialog
import android.content.Context
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.community.ArchiveCommunityPost
import com.garberen.android.messagable.CommunityPost
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.garberen.android.util.setVisible
import com.niido.niidomd.R
import kotlinx.android.synthetic.main.row_community_post.view.*
import org.json.JSONObject

class BulletinPostAdapter(
    private val onReplyClick: (post: CommunityPost) -> Unit,
    private val onConversationClick: (post: CommunityPost) -> Unit
) : RecyclerView.Adapter<BulletinPostAdapter.PostViewHolder>() {
  /**
   * Captures the bound post so the delete confirmation removes it from items once the archive
   * request succeeds.
   */
  private class DeletePostClickListener(
      private val anchor: View,
      private val adapter: BulletinPostAdapter,
      private val post: CommunityPost,
      private val position: Int
  ) : View.OnClickListener {

    override fun onClick(v: View) {
      val context = anchor.context
      adapter.confirmDelete(context, post, position)
    }
  }

  /**
   * Shows the post's photo in a fullscreen dialog with no title; the dialog is not cancelable, so
   * back does not close it and tapping the image is how it is dismissed.
   */
  private class FullscreenImageClickListener(
      private val anchor: View,
      private val adapter: BulletinPostAdapter,
      private val post: CommunityPost,
      private val position: Int
  ) : View.OnClickListener {
    override fun onClick(v: View) {
      val dialog = Dialog(anchor.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
      dialog.setCancelable(false)
      dialog.setContentView(R.layout.fullscreen_image_view_layout)
      val imageView = dialog.findViewById<ImageView>(R.id.fullscreenPhoto)
      imageView.loadImage(post.photoUrl)
      imageView.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          dialog.dismiss()
        }
      })
      dialog.show()
    }

  }

  class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  /**
   * Every assignment, including the filtered list after a delete, redraws all rows through
   * notifyDataSetChanged rather than animating single changes.
   */
  var items = listOf<CommunityPost>()
    set(value) {
      field = value
      notifyDataSetChanged()
    }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
    val view = parent.inflate(R.layout.row_community_post)
    val holder = PostViewHolder(view)
    // The reply icon is the same for every row, so it is set once per created holder instead of on
    // each bind; AppCompatResources lets the vector drawable load on older API levels.
    val replyIcon =
        AppCompatResources.getDrawable(parent.context, R.drawable.ic_reply_black_24dp)
    holder.itemView.communityPostReplyButton.setCompoundDrawablesWithIntrinsicBounds(
        replyIcon, null, null, null
    )
    return holder
  }

  override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
    val post = items[position]
    val itemView = holder.itemView
    itemView.communityPostUserAvatar.loadImage(post.avatarUrl)
    itemView.communityPostFrom.text = post.authorName
    itemView.communityPostSubject.text = post.subject
    itemView.communityPostDescription.text = post.description
    itemView.communityPostCreatedAt.text = post.createdAgo

    // Rows are recycled, so both branches must set visibility; without the GONE branch a post
    // without a photo would still show the image of a previously bound post.
    if (post.hasPhoto()) {
      itemView.communityPostImage.visibility = View.VISIBLE
      itemView.communityPostImage.loadImage(post.photoUrl)
      itemView.communityPostImage.setOnClickListener(
          FullscreenImageClickListener(itemView, this@BulletinPostAdapter, post, position)
      )
    } else {
      itemView.communityPostImage.visibility = View.GONE
    }
    // Exactly one of the two buttons is visible per row, and isOwnPost picks which.
    itemView.communityPostOptionsButton.setVisible(post.isOwnPost)
    itemView.communityPostReplyButton.setVisible(!post.isOwnPost)
    if (post.isOwnPost) {
      itemView.communityPostOptionsButton.setOnClickListener(
          DeletePostClickListener(itemView, this@BulletinPostAdapter, post, position)
      )
    } else {
      // Label and action follow the same test: with mainMessageId null the button reads reply and
      // calls onReplyClick, otherwise it reads conversation and calls onConversationClick. The
      // click re-checks the post captured at bind time.
      itemView.communityPostReplyButton.setText(
          if (post.mainMessageId == null) R.string.reply else R.string.conversation
      )
      itemView.communityPostReplyButton.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          if (post.mainMessageId == null) {
            onReplyClick(post)
          } else {
            onConversationClick(post)
          }
        }
      })
    }
  }

  override fun getItemCount() = items.size

  /**
   * Only the positive button sends ArchiveCommunityPost for post.postId; cancel closes the dialog
   * and changes nothing. On failure a toast is shown and items stay as they were.
   */
  private fun confirmDelete(context: Context, post: CommunityPost, position: Int) {
    MaterialDialog.Builder(context)
        .title(R.string.bulletin_dialog_delete)
        .negativeText(android.R.string.cancel)
        .positiveText(R.string.delete)
        .onPositive(object : MaterialDialog.SingleButtonCallback {
          override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            ArchiveCommunityPost(post.postId, object : ApiRequest.Callback {
              override fun onSuccess(jsonResult: JSONObject) {
                Toast.makeText(
                    context, R.string.message_community_post_delete_success, Toast.LENGTH_SHORT
                ).show()
                // Removes by postId, not by the position captured at bind time, since items may
                // have changed since that row was bound.
                items = items.filter { it.postId != post.postId }
              }

              override fun onFailure(
                  code: Int?, message: String?, failedRequest: ApiRequest,
                  response: JSONObject?
              ) {
                Toast.makeText(
                    context, R.string.message_delete_action_failure, Toast.LENGTH_SHORT
                ).show()
              }
            }).send()

          }
        })
        .show()
  }
}
