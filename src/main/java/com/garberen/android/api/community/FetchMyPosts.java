package com.garberen.android.api.community;

import com.garberen.android.api.ApiRequest;

/**
 * Gets the community posts made by the user.
 */
public class FetchMyPosts extends ApiRequest {
    public FetchMyPosts(ApiRequest.Callback callback) {
        // The slash in this path is stored as a dash in the cache file name.
        super("community_posts/my_index.json", HttpMethod.GET, callback);
    }
}
