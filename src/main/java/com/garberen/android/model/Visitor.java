package com.garberen.android.model;

import com.garberen.android.util.Util;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A guest or delivery announced by the resident: built from the form, or parsed from the
 * "visitors" of users/current.json.
 */
public class Visitor {
    private final String id; // Nullable until the server assigns one
    private final String name;
    private final boolean delivery;
    private final boolean meetInLobby;
    private final Calendar checkedInAt; // Null while the guest has not arrived

    public Visitor(String name, boolean delivery, boolean meetInLobby) {
        this.id = null;
        this.name = name;
        this.delivery = delivery;
        this.meetInLobby = meetInLobby;
        this.checkedInAt = null;
    }

    public Visitor(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        delivery = json.optBoolean("delivery");
        meetInLobby = json.optBoolean("meet_in_lobby");
        checkedInAt = Util.parseOptionalCalendar(json.optString("checked_in_at", null));
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean getDelivery() { return delivery; }
    public boolean getMeetInLobby() { return meetInLobby; }
    public Calendar getCheckedInAt() { return checkedInAt; }
}
