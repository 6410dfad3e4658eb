/*
 * Holds a maintenance request from either of two sources. The form constructor sets the summary,
 * base64 photo, resident flag, schedule and picked item ids, leaves every server field null, and
 * stamps createdAt with the current time. The JSON constructor reads the server fields and never
 * sets a photo. A null id therefore marks a request that did not come from the server. In both
 * cases the pick-list item ids are copied into the object's own list, so later changes to the
 * caller's list do not reach it.
 */
package com.garberen.android.model;

import com.garberen.android.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A maintenance request: built locally from the form before it is submitted, or parsed from the
 * server (users/current.json lists them and the ones awaiting a review).
 */
public class MaintenanceRequest {
    private final String id; // Nullable until the server assigns one
    private final String summary;
    private final String photo; // Base64 image, only for a request being submitted
    private final boolean residentRequired;
    private final String scheduleInfo;
    /**
     * This list is created when the field is declared, so both constructors only append to it.
     */
    private final List<String> pickListItemIds = new ArrayList<>();
    private final String status;
    private final String category;
    private final String photoUrl;
    private final String messageThreadId;
    private final Calendar createdAt;
    private final Calendar openedAt;
    private final Calendar closedAt;
    private final Calendar completedAt;

    public MaintenanceRequest(String summary, String base64Photo, boolean residentRequired,
                              String scheduleInfo, List<String> pickListItemIds) {
        this.id = null;
        this.summary = summary;
        this.photo = base64Photo;
        this.residentRequired = residentRequired;
        this.scheduleInfo = scheduleInfo;
        // addAll copies the caller's ids, and a null list would throw NullPointerException here.
        this.pickListItemIds.addAll(pickListItemIds);
        this.status = null;
        this.category = null;
        this.photoUrl = null;
        this.messageThreadId = null;
        // A request built from the form has no server timestamp, so the device's current time
        // stands in as its creation time.
        this.createdAt = Calendar.getInstance();
        this.openedAt = null;
        this.closedAt = null;
        this.completedAt = null;
    }

    public MaintenanceRequest(JSONObject json) throws JSONException {
        id = json.getString("id");
        summary = json.optString("summary", null);
        photo = null;
        // optBoolean gives false when the key is absent.
        residentRequired = json.optBoolean("resident_required");
        scheduleInfo = json.optString("schedule_info", null);
        JSONArray ids = json.optJSONArray("pick_list_item_ids");
        // The null check sits in the loop condition, so a missing pick_list_item_ids leaves the
        // list empty instead of failing.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            pickListItemIds.add(ids.getString(i));
        }
        // status falls back to an empty string, whereas the other optional text fields fall back
        // to null.
        status = json.optString("status", "");
        category = json.optString("category", null);
        photoUrl = json.optString("photo_url", null);
        messageThreadId = json.optString("message_thread_id", null);
        // created_at is required, so getString throws JSONException when it is missing. The later
        // timestamps are optional and reach parseOptionalCalendar as null when absent.
        createdAt = Util.parseCalendarFromDatetimeString(json.getString("created_at"));
        openedAt = Util.parseOptionalCalendar(json.optString("opened_at", null));
        closedAt = Util.parseOptionalCalendar(json.optString("closed_at", null));
        completedAt = Util.parseOptionalCalendar(json.optString("completed_at", null));
    }

    public String getId() { return id; }
    public String getSummary() { return summary; }
    public boolean hasPhoto() { return photo != null; }
    public String getPhoto() { return photo; }
    /**
     * Both getResidentRequired and isResidentRequired return this same field.
     */
    public boolean getResidentRequired() { return residentRequired; }
    public boolean isResidentRequired() { return residentRequired; }
    public String getScheduleInfo() { return scheduleInfo; }
    public List<String> getPickListItemIds() { return pickListItemIds; }
    public String getStatus() { return status; }
    public String getCategory() { return category; }
    public String getPhotoUrl() { return photoUrl; }
    public String getMessageThreadId() { return messageThreadId; }
    public Calendar getCreatedAt() { return createdAt; }
    public Calendar getOpenedAt() { return openedAt; }
    public Calendar getClosedAt() { return closedAt; }
    public Calendar getCompletedAt() { return completedAt; }
}
