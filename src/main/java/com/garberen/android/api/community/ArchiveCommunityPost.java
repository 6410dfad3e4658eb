/*
 * Sends a POST to the archive endpoint of one community post; on success it deletes the cached
 * full and own post lists so both are fetched fresh.
 */
package com.garberen.android.api.community;

import com.garberen.android.api.ApiRequest;

/**
 * Archive the community post.
 */
public class ArchiveCommunityPost extends ApiRequest {
    public ArchiveCommunityPost(String postId, ApiRequest.Callback callback) {
        super("community_posts/" + postId + "/archive.json", HttpMethod.POST, callback);
        cacheKeys = new String[] {"community_posts.json", "community_posts/my_index.json"};
    }
}
