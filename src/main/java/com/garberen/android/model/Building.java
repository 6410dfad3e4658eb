/*
 * Reads a building from org.json. The id and name are required, so getString throws JSONException
 * when either is missing. The other text fields fall back to an empty string, except
 * emergencyPhone, which falls back to null. The tile and pick-list arrays are handed to the shared
 * Gson instance through fromGson. Every field is final, so fetching the building again yields a
 * new instance rather than an update.
 */
package com.garberen.android.model;

import com.garberen.android.util.GsonHolder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in resident's building, parsed from the "building" object of the session and
 * users/current.json responses.
 */
public class Building {
    private final String id;
    private final String name;
    private final String paymentPortalUrl;
    private final String emergencyPhone; // Nullable
    private final String authorizationText;
    private final String termsAndConditions;
    private final String headerHtml;
    private final String acknowledgementText;
    private final String airbnbUrl;
    private final List<BuildingTile> buildingTiles;
    private final List<PickList> pickLists;

    public Building(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        paymentPortalUrl = json.optString("payment_portal_url", "");
        // emergency_phone is the only text field here whose fallback is null, so getEmergencyPhone
        // can return null while the other getters return an empty string.
        emergencyPhone = json.optString("emergency_phone", null);
        authorizationText = json.optString("authorization_text", "");
        termsAndConditions = json.optString("terms_and_conditions", "");
        headerHtml = json.optString("header_html", "");
        acknowledgementText = json.optString("acknowledgement_text", "");
        airbnbUrl = json.optString("airbnb_url", "");
        // The anonymous TypeToken subclass keeps the List element type, which Gson needs to build
        // BuildingTile and PickList objects rather than generic maps.
        buildingTiles = fromGson(json.optJSONArray("building_tiles"), new TypeToken<List<BuildingTile>>() {});
        pickLists = fromGson(json.optJSONArray("pick_lists"), new TypeToken<List<PickList>>() {});
    }

    /**
     * A missing array gives a new empty list rather than null, so getBuildingTiles and
     * hasPickLists need no null check. A present array is turned back into text for Gson to parse.
     */
    private static <T> List<T> fromGson(JSONArray json, TypeToken<List<T>> type) {
        return json != null ? GsonHolder.get().<List<T>>fromJson(json.toString(), type.getType()) : new ArrayList<T>();
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPaymentPortalUrl() { return paymentPortalUrl; }
    public String getEmergencyPhone() { return emergencyPhone; }
    public String getAuthorizationText() { return authorizationText; }
    public String getTermsAndConditions() { return termsAndConditions; }
    public String getHeaderHtml() { return headerHtml; }
    public String getAcknowledgementText() { return acknowledgementText; }
    public String getAirbnbUrl() { return airbnbUrl; }
    public List<BuildingTile> getBuildingTiles() { return buildingTiles; }
    /**
     * This relies on fromGson never returning null. For example, a response without "pick_lists"
     * gives an empty list, and this returns false.
     */
    public boolean hasPickLists() { return !pickLists.isEmpty(); }
    public List<PickList> getPickLists() { return pickLists; }
}
