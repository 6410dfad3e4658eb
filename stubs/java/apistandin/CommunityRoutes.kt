// Stands in for the backend's bulletin board: community_posts.json (list, create),
// community_posts/my_index.json, and archiving of and replying to a post.
package apistandin

import com.google.gson.JsonNull
import com.google.gson.JsonObject

internal fun ApiServer.communityRoutes() {
    route("GET", "community_posts.json") { call ->
        postList(call.user, buildingPosts(call.user))
    }

    route("GET", "community_posts/my_index.json") { call ->
        postList(call.user, buildingPosts(call.user).filter { it.str("user_id") == call.user.str("id") })
    }

    route("POST", "community_posts.json") { call ->
        val post = obj("user_id" to call.user.str("id"),
            "subject" to call.body.required("subject", "Please enter a subject."),
            "description" to call.body.required("description", "Please enter a description."),
            "created_at" to now(), "archived" to false)
        call.body.str("image_data")?.takeIf { it.isNotEmpty() }?.let { post.addProperty("photo_url", storeBase64Upload(it, "image/jpeg")) }
        insert("community_posts", post)
        ok("community_post" to postJson(post, call.user))
    }

    route("POST", "community_posts/{id}/archive.json") { call ->
        val post = activePost(call.path("id"))
        if (post.str("user_id") != call.user.str("id")) fail(403, "You can only remove your own posts.")
        post.addProperty("archived", true)
        ok()
    }

    // The first reply starts a conversation between the replier and the post's author.
    route("POST", "community_posts/{id}/reply.json") { call ->
        val post = activePost(call.path("id"))
        val text = call.body.required("reply_text", "Please enter a reply.")
        if (post.str("user_id") == call.user.str("id")) fail(422, "You can't reply to your own post.")
        val thread = postThread(post, call.user)
            ?: insert("message_threads", newThread(listOf(call.user.str("id"), post.str("user_id")), "Re: " + post.str("subject"), "CommunityPost", post.str("id")))
        addMessage(thread, call.user.str("id"), text)
        ok("message_thread" to threadJson(thread, call.user, shallow = false))
    }
}

private fun ApiServer.activePost(id: String): JsonObject {
    val post = get("community_posts", id, "Post")
    if (post.bool("archived")) fail(404, "Post not found.")
    return post
}

/** The building's live posts, newest first. */
private fun ApiServer.buildingPosts(user: JsonObject): List<JsonObject> =
    all("community_posts").objects()
        .filter { !it.bool("archived") && find("users", it.str("user_id"))?.str("building_id") == user.str("building_id") }
        .sortedByDescending { parseDate(it.str("created_at")) }

private fun ApiServer.postList(viewer: JsonObject, posts: List<JsonObject>): Reply =
    ok("total" to posts.size, "community_posts" to posts.map { postJson(it, viewer) })

/** A post as the viewer sees it; main_message_id is the viewer's conversation about it, if any. */
internal fun ApiServer.postJson(post: JsonObject, viewer: JsonObject): JsonObject {
    val author = find("users", post.str("user_id"))
    return obj("id" to post.str("id"), "subject" to post.str("subject"), "description" to post.str("description"),
        "main_message_id" to postThread(post, viewer)?.str("id"), "created_at" to post.str("created_at"),
        "photo_url" to post.str("photo_url"),
        "user" to obj("id" to author?.str("id"), "semi_anonymous_name" to author?.str("semi_anonymous_name"),
            "avatar_url" to (author?.str("avatar_url") ?: "")))
        .apply { if (!has("photo_url")) add("photo_url", JsonNull.INSTANCE) } // a post without a photo sends null
}

private fun ApiServer.postThread(post: JsonObject, viewer: JsonObject): JsonObject? =
    all("message_threads").objects().firstOrNull {
        it.str("messagable_type") == "CommunityPost" && it.str("messagable_id") == post.str("id") && it.array("user_ids").hasValue(viewer.str("id"))
    }
