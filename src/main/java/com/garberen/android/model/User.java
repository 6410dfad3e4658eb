/*
 * Parses a resident from org.json. The id and name are required, other text falls back to null (or
 * empty for clickpay_redirect_url), and the four card objects go through Gson and stay null when
 * absent. Each array is fetched through array, which turns a missing key into an empty array. Each
 * element is then handed to its model's JSON constructor. A missing required key in any request,
 * visitor, entrant, rentable or package propagates JSONException, and no User is built. Only the
 * avatar, notification preference and unread count can change after construction.
 */
package com.garberen.android.model;

import com.garberen.android.util.GsonHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in resident, parsed from the "user" object of the session and users/current.json
 * responses. The card lists are mutable so a card can drop an item it has handled.
 */
public class User {
    private final String id;
    private final String name;
    private final String email;
    private final String phone;
    private String avatarUrl;
    private String notificationPreference;
    private int unreadMessageCount;
    /**
     * Filled from the "features" array, which hasFeature checks by membership. For example,
     * NavDrawerActivity shows Bulletin only when "community" is present.
     */
    private final List<String> features = new ArrayList<>();
    private final SurveyCardData surveyCardData;
    private final LeaseRenewal leaseRenewal;
    private final MoveInReport moveInReport;
    private final RentCardData rentCardData;
    private final String clickpayRedirectUrl;
    /**
     * Application.Cache removes entries from this list by id, and getMaintenanceReviews returns
     * the list itself, so the removal is seen by everyone holding it.
     */
    private final List<MaintenanceRequest> maintenanceReviews = new ArrayList<>();
    private final List<MaintenanceRequest> maintenanceRequests = new ArrayList<>();
    private final List<Visitor> visitors = new ArrayList<>();
    private final List<AuthorizedEntrant> authorizedEntrants = new ArrayList<>();
    private final List<Reservation> reservations;
    private final List<UserRentable> userRentables = new ArrayList<>();
    private final List<Package> packages = new ArrayList<>();

    public User(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        email = json.optString("email", null);
        phone = json.optString("phone", null);
        avatarUrl = json.optString("avatar_url", null);
        notificationPreference = json.optString("notification_preference", null);
        // optInt gives 0 when the key is missing.
        unreadMessageCount = json.optInt("unread_message_count");
        JSONArray featuresJson = json.optJSONArray("features");
        // The null check in the loop condition turns a missing features array into an empty
        // feature list.
        for (int i = 0; featuresJson != null && i < featuresJson.length(); i++) {
            features.add(featuresJson.getString(i));
        }
        // fromGson returns null for an absent object, so these four card fields are nullable,
        // unlike the lists filled below.
        surveyCardData = fromGson(json.optJSONObject("survey_card_data"), SurveyCardData.class);
        leaseRenewal = fromGson(json.optJSONObject("lease_renewal"), LeaseRenewal.class);
        moveInReport = fromGson(json.optJSONObject("move_in_report"), MoveInReport.class);
        rentCardData = fromGson(json.optJSONObject("rent_card_data"), RentCardData.class);
        clickpayRedirectUrl = json.optString("clickpay_redirect_url", "");
        // array never returns null, so these loops need no null check. getJSONObject throws
        // JSONException when an element is not an object.
        JSONArray reviewsJson = array(json, "maintenance_reviews");
        for (int i = 0; i < reviewsJson.length(); i++) {
            maintenanceReviews.add(new MaintenanceRequest(reviewsJson.getJSONObject(i)));
        }
        JSONArray requestsJson = array(json, "maintenance_requests");
        for (int i = 0; i < requestsJson.length(); i++) {
            maintenanceRequests.add(new MaintenanceRequest(requestsJson.getJSONObject(i)));
        }
        JSONArray visitorsJson = array(json, "visitors");
        for (int i = 0; i < visitorsJson.length(); i++) {
            visitors.add(new Visitor(visitorsJson.getJSONObject(i)));
        }
        JSONArray entrantsJson = array(json, "authorized_entrants");
        for (int i = 0; i < entrantsJson.length(); i++) {
            authorizedEntrants.add(new AuthorizedEntrant(entrantsJson.getJSONObject(i)));
        }
        // reservations is the only list not created where it is declared. It holds whatever
        // Reservation.parseList returns for the array, which may be empty.
        reservations = Reservation.parseList(array(json, "reservations"));
        JSONArray rentablesJson = array(json, "user_rentables");
        for (int i = 0; i < rentablesJson.length(); i++) {
            userRentables.add(new UserRentable(rentablesJson.getJSONObject(i)));
        }
        JSONArray packagesJson = array(json, "packages");
        for (int i = 0; i < packagesJson.length(); i++) {
            packages.add(new Package(packagesJson.getJSONObject(i)));
        }
    }

    /**
     * Returns an empty JSONArray when the key is missing or its value is not an array, because
     * optJSONArray returns null in both cases.
     */
    private static JSONArray array(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    /**
     * Gson maps the object by reparsing its text, and an absent object gives null rather than an
     * empty instance.
     */
    private static <T> T fromGson(JSONObject json, Class<T> type) {
        return json != null ? GsonHolder.get().fromJson(json.toString(), type) : null;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public String getAvatar() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public String getNotificationPreference() { return notificationPreference; }
    public void setNotificationPreference(String notificationPreference) { this.notificationPreference = notificationPreference; }
    public int getUnreadMessageCount() { return unreadMessageCount; }
    /**
     * NavDrawerActivity.updateMessageUnreadCount writes here, so the stored user matches the
     * drawer badge until the next fetch.
     */
    public void setUnreadMessageCount(int unreadMessageCount) { this.unreadMessageCount = unreadMessageCount; }

    public boolean hasFeature(String feature) { return features.contains(feature); }

    public SurveyCardData getSurveyCardData() { return surveyCardData; }
    public LeaseRenewal getLeaseRenewal() { return leaseRenewal; }
    public MoveInReport getMoveInReport() { return moveInReport; }
    public RentCardData getRentCardData() { return rentCardData; }
    public String getClickpayRedirectUrl() { return clickpayRedirectUrl; }
    public List<MaintenanceRequest> getMaintenanceReviews() { return maintenanceReviews; }
    public List<MaintenanceRequest> getMaintenanceRequests() { return maintenanceRequests; }
    public List<Visitor> getVisitors() { return visitors; }
    public List<AuthorizedEntrant> getAuthorizedEntrants() { return authorizedEntrants; }
    public List<Reservation> getReservations() { return reservations; }
    public List<UserRentable> getUserRentables() { return userRentables; }
    public List<Package> getPackages() { return packages; }
}
