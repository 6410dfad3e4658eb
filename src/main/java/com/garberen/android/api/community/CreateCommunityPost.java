package com.garberen.android.api.community;

import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.messagable.CommunityPost;

import org.json.JSONException;

/**
 * Creates a community post.
 */
public class CreateCommunityPost extends ApiRequest {
    private final CommunityPost post;

    public CreateCommunityPost(CommunityPost communityPost, ApiRequest.Callback callback) {
        // POST, so nothing is cached; the cache keys below invalidate the list caches on success.
        super("community_posts.json", HttpMethod.POST, callback);
        this.post = communityPost;
        // The body must be filled before send, since HttpRequest reads it when the request is
        // created.
        buildPostBody();
        // Clears both post lists so the new post shows in them on the next fetch.
        cacheKeys = new String[] {"community_posts.json", "community_posts/my_index.json"};
    }

    private void buildPostBody() {
        try {
            body.put("user_id", Application.getInstance().getCurrentUser().getId());
            body.put("subject", post.getSubject());
            body.put("description", post.getDescription());
            // image_data is included only when the post has image data, the photo as base64
            // text.
            if (post.hasImageData()) body.put("image_data", post.getImageData());
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
