package com.garberen.android.model;

import com.garberen.android.Application;
import com.garberen.android.util.Util;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Someone the resident lets into the unit: built from the form, or parsed from the
 * "authorized_entrants" of users/current.json.
 */
public class AuthorizedEntrant {
    private final String id; // Nullable until the server assigns one
    private final String name;
    private final String company;
    private final String entryDates;
    private final Calendar expiresAt;
    private final boolean termsAccepted;
    private final Calendar checkedInAt; // Null while not checked in

    public AuthorizedEntrant(String name, String company, String entryDates, Calendar expiresAt, boolean termsAccepted) {
        this.id = null;
        this.name = name;
        this.company = company;
        this.entryDates = entryDates;
        this.expiresAt = expiresAt;
        this.termsAccepted = termsAccepted;
        this.checkedInAt = null;
    }

    public AuthorizedEntrant(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        company = json.optString("company", "");
        entryDates = json.optString("entry_dates", "");
        expiresAt = Util.parseOptionalCalendar(json.optString("expires_at", null));
        termsAccepted = true;
        checkedInAt = Util.parseOptionalCalendar(json.optString("checked_in_at", null));
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getCompany() { return company; }
    public String getEntryDates() { return entryDates; }
    public boolean isTermsAccepted() { return termsAccepted; }
    public Calendar getCheckedInAt() { return checkedInAt; }

    /**
     * In the server's date format, as the request body sends it.
     */
    public String getExpiresAt() {
        return expiresAt == null ? null : Application.createServerDateFormat().format(expiresAt.getTime());
    }
}
