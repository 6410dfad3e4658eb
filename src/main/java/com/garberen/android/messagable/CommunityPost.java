/*
 * Models a community post, either parsed from a server JSON object or built locally from a
 * subject, description and image data for a post not yet sent. parseList turns a list response
 * into posts and drops any entry that fails to parse. The JSON constructor decides ownership by
 * comparing the author's id with the signed-in user's id. getCreatedAgo formats the parsed
 * creation time relative to now.
 */
package com.garberen.android.messagable;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garberen.android.Application;
import com.garberen.android.util.CrashReporter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityPost implements Messagable {
  /**
   * Returns an empty list when "total" is missing, because total stays 0. If only
   * "community_posts" is missing, items becomes empty and every index fails in the loop below.
   */
  public static List<CommunityPost> parseList(JSONObject response) {
    int total = 0;
    JSONArray items;
    try {
      total = response.getInt("total");
      items = response.getJSONArray("community_posts");
    } catch (JSONException ignored) {
      items = new JSONArray();
    }

    List<CommunityPost> posts = new ArrayList<>();
    // Counts up to the returned array's length. An index with no parsable object throws
    // JSONException, which is logged and skipped.
    for (int i = 0; i < items.length(); i++) {
      try {
        JSONObject itemJson = items.getJSONObject(i);
        posts.add(new CommunityPost(itemJson));
      } catch (JSONException ex) {
        CrashReporter.logException(ex);
        ex.printStackTrace();
      }
    }
    return posts;
  }

  private final String postId; // Nullable
  private final String subject;
  private final String description;
  private final String authorName; // Nullable
  private final String avatarUrl; // Nullable
  private final String photoUrl; // Nullable
  private String mainMessageId; // Nullable
  private final boolean own;
  private final String imageData; // Nullable

  private Date createdAt;

  /**
   * For a post composed on this device: it counts as the user's own and has no server id.
   * createdAt and mainMessageId are left null.
   */
  public CommunityPost(String subject, String description, String imageData) {
    this.subject = subject;
    this.description = description;
    this.imageData = imageData;

    postId = null;
    authorName = null;
    avatarUrl = null;
    photoUrl = null;
    own = true;
  }

  public CommunityPost(JSONObject json) throws JSONException {
    postId = json.getString("id");
    subject = json.getString("subject");
    description = json.getString("description");

    // isNull is true both for a missing key and for JSON null, so either case leaves mainMessageId
    // null.
    if (json.isNull("main_message_id")) {
      mainMessageId = null;
    } else {
      mainMessageId = json.optString("main_message_id");
    }

    SimpleDateFormat formatter = Application.createServerDateFormat();
    try {
      // An unparsable date falls back to the current time. A missing created_at key still throws
      // JSONException out of the constructor.
      createdAt = formatter.parse(json.getString("created_at"));
    } catch (ParseException e) {
      createdAt = new Date();
    }

    String photoUrl = null;
    try {
      // A missing or null photo_url leaves photoUrl null, so hasPhoto returns false.
      if (!json.isNull("photo_url")) photoUrl = json.getString("photo_url");
    } catch (JSONException ignored) {
    }
    this.photoUrl = photoUrl;

    JSONObject userJson = json.optJSONObject("user");
    if (userJson != null) {
      own = userJson.getString("id").equals(Application.getInstance().getCurrentUser().getId());
      authorName = userJson.getString("semi_anonymous_name");
      avatarUrl = userJson.getString("avatar_url");
    } else {
      own = false;
      authorName = null;
      // Without a user object the post is never treated as own. optString gives an empty string
      // instead of null when avatar_url is absent.
      avatarUrl = json.optString("avatar_url");
    }
    imageData = null;
  }

  @Override public String getMessagableId() {
    return postId;
  }

  @Override public String getMessagableType() {
    return "CommunityPost";
  }

  public String getPostId() {
    return postId;
  }

  public String getSubject() {
    return subject;
  }

  public String getDescription() {
    return description;
  }

  public String getAuthorName() {
    return authorName;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public String getPhotoUrl() {
    return photoUrl;
  }

  public boolean hasPhoto() {
    return photoUrl != null;
  }

  public String getMainMessageId() {
    return mainMessageId;
  }

  /**
   * Measured against now with minute resolution; e.g. a post created five minutes ago yields a
   * string like "5 minutes ago".
   */
  public String getCreatedAgo() {
    return DateUtils.getRelativeTimeSpanString(createdAt.getTime(), System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS).toString();
  }

  public boolean isOwnPost() {
    return own;
  }

  public String getImageData() {
    return imageData;
  }

  public boolean hasImageData() {
    return !TextUtils.isEmpty(imageData);
  }
}
