/*
 * Holds a document reference (id, title and file URL) parsed from JSON. All three fields are read
 * before the type check, and it throws JSONException when messagable_type is not "Document" or any
 * key is missing.
 */
package com.garberen.android.messagable;

import org.json.JSONException;
import org.json.JSONObject;

public class Document implements Messagable {
  private final String id;
  private final String title;
  private final String fileUrl;

  public Document(JSONObject json) throws JSONException {
    this.id = json.getString("id");
    this.title = json.getString("title");
    this.fileUrl = json.getString("file_url");
    if (!json.getString("messagable_type").equals("Document")) {
      throw new JSONException("messagable_type is not 'Document'");
    }
  }

  @Override public String getMessagableId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getFileUrl() {
    return fileUrl;
  }

  @Override public String getMessagableType() {
    return "Document";
  }
}
