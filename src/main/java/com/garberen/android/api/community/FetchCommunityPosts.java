package com.garberen.android.api.community;

import com.garberen.android.api.ApiRequest;

/**
 * Gets the community posts from cache or from volley in a callback.
 */
public class FetchCommunityPosts extends ApiRequest {
    public FetchCommunityPosts(ApiRequest.Callback callback) {
        // Cached for the default hour; its path is the cache key other requests clear.
        super("community_posts.json", HttpMethod.GET, callback);
    }
}
