/*
 * Sends reply text as a POST to one community post's reply endpoint, whose path is built from the
 * post's id.
 */
package com.garberen.android.api.community;

import com.garberen.android.api.ApiRequest;
import com.garberen.android.messagable.CommunityPost;

import org.json.JSONException;

/**
 * Replies to a community post.
 */
public class ReplyToPost extends ApiRequest {
    private final String replyText;

    public ReplyToPost(CommunityPost post, String replyText, ApiRequest.Callback callback) {
        super("community_posts/" + post.getPostId() + "/reply.json", HttpMethod.POST, callback);
        this.replyText = replyText;
        buildReplyBody();
        // On success the cached message threads and post list are deleted, so the reply shows on
        // their next fetch instead of after the default one-hour cache age.
        cacheKeys = new String[] {"message_threads.json", "community_posts.json"};
    }

    private void buildReplyBody() {
        try {
            body.put("reply_text", replyText);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
