/*
 * The app's Application: it holds the session (token, signed-in user and building, persisted
 * through AppPreferences), the API endpoint and app name sent as the domain header, the server's
 * date format, the stored move-in report, screen and event tracking (to the log), and the paths
 * that end a session.
 */
package com.garberen.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.garberen.android.api.ApiClient;
import com.garberen.android.model.Building;
import com.garberen.android.model.MaintenanceRequest;
import com.garberen.android.model.MoveInReport;
import com.garberen.android.model.User;
import com.garberen.android.push.PushManager;
import com.garberen.android.ui.firsttimeuser.FirstTimeUserPhoneActivity;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.util.CrashReporter;
import com.garberen.android.util.GsonHolder;
import com.niido.niidomd.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Application extends android.app.Application {
    private static final String SERVER_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    @SuppressLint("StaticFieldLeak")
    public static Application instance;

    private static SimpleDateFormat serverDateFormat;

    private String authToken;
    private User user;
    private Building building;
    private MoveInReport moveInReport;
    private final Cache cache = new Cache();

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Timber.plant(new Timber.DebugTree());
        PushManager.initialize(this);
        restoreSession();
    }

    /**
     * Takes the session from the persisted token and the last user response, if a user signed in
     * before.
     */
    private void restoreSession() {
        authToken = AppPreferences.getAuthToken();
        String json = AppPreferences.getJson();
        if (authToken == null || TextUtils.isEmpty(json)) return;
        try {
            readUser(new JSONObject(json));
            PushManager.register(user.getId());
        } catch (JSONException e) {
            CrashReporter.logException(e);
        }
    }

    // Dates

    public static SimpleDateFormat createServerDateFormat() {
        return new SimpleDateFormat(SERVER_DATE_PATTERN, Locale.US);
    }

    public static synchronized SimpleDateFormat getServerDateFormat() {
        if (serverDateFormat == null) serverDateFormat = createServerDateFormat();
        return serverDateFormat;
    }

    // Tracking

    public static void trackScreen(String screenName) {
        Timber.d("Screen: %s", screenName);
    }

    public static void trackEvent(String category, String action, String label) {
        Timber.d("Event: %s / %s / %s", category, action, label);
    }

    /**
     * Goes back to My Unit, which shows the message in a snackbar, and closes the screen it came
     * from.
     */
    public static void openHomeActivity(Activity from, @StringRes int message) {
        from.startActivity(HomeActivity.createIntent(from, message));
        from.finish();
    }

    // Endpoint

    public String getEndpoint() {
        String endpoint = AppPreferences.getBaseEndpoint();
        return endpoint != null ? endpoint : getString(R.string.endpoint_hax_prod_endpoint);
    }

    /**
     * Requests made after this go to the new endpoint; Retrofit is rebuilt for it.
     */
    public void setEndpoint(String endpoint) {
        AppPreferences.setBaseEndpoint(endpoint);
        ApiClient.reset();
    }

    public String getBaseUrl() {
        return getEndpoint();
    }

    public String getServerUrl() {
        return getEndpoint();
    }

    public String getAppName() {
        String appName = AppPreferences.getAppNameHeader();
        return appName != null ? appName : "";
    }

    public void setAppName(String appName) {
        AppPreferences.setAppNameHeader(appName);
    }

    public String getAppNameHeader() {
        return getAppName();
    }

    // Session

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Starts a session from a sign-in or activation response: its auth token, user and building;
     * the device is registered for the user's pushes.
     */
    public void setSession(JSONObject session) {
        authToken = session.optString("auth_token", null);
        AppPreferences.setAuthToken(authToken);
        updateUser(session);
        PushManager.register(user.getId());
    }

    /**
     * Takes the user and building of a users/current.json (or session) response and keeps the
     * response for the next start.
     */
    public void updateUser(JSONObject response) {
        try {
            readUser(response);
            AppPreferences.setJson(response.toString());
            AppPreferences.setUserId(user.getId());
        } catch (JSONException e) {
            CrashReporter.logException(e);
        }
    }

    public void setUserData(JSONObject response) {
        updateUser(response);
    }

    private void readUser(JSONObject response) throws JSONException {
        user = new User(response.getJSONObject("user"));
        JSONObject buildingJson = response.optJSONObject("building");
        if (buildingJson != null) building = new Building(buildingJson);
    }

    public User getCurrentUser() {
        return user;
    }

    public Building getCurrentBuilding() {
        return building;
    }

    public Building getBuilding() {
        return building;
    }

    public Cache getCache() {
        return cache;
    }

    /**
     * Called when the server no longer accepts the session.
     */
    public void handleInvalidSession() {
        logout();
    }

    /**
     * Ends the session: unregisters the user's pushes, forgets the token, user, building and stored
     * report, empties the response caches and goes back to the signed-out start in a new task.
     */
    public void logout() {
        User signedOut = user;
        if (signedOut != null) PushManager.unregister(signedOut.getId());
        authToken = null;
        user = null;
        building = null;
        moveInReport = null;
        AppPreferences.setAuthToken(null);
        AppPreferences.setJson(null);
        AppPreferences.setUserId(null);
        AppPreferences.setMoveInReportJson(null);
        clearCache();
        if (signedOut != null) {
            startActivity(new Intent(this, FirstTimeUserPhoneActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    /**
     * Deletes the cached API responses.
     */
    public void clearCache() {
        File[] files = getCacheDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    // Move-in report

    public void setMoveInReport(MoveInReport report) {
        moveInReport = report;
        AppPreferences.setMoveInReportJson(report == null ? null : GsonHolder.get().toJson(report));
    }

    public void saveProfile(MoveInReport report) {
        setMoveInReport(report);
    }

    public MoveInReport getSavedProfile() {
        if (moveInReport == null && AppPreferences.getMoveInReportJson() != null) {
            moveInReport = GsonHolder.get().fromJson(AppPreferences.getMoveInReportJson(), MoveInReport.class);
        }
        return moveInReport;
    }

    // Permissions

    /**
     * Returns true when every permission is granted already; otherwise shows the rationale and
     * asks, and the activity gets the answer in onRequestPermissionsResult with requestCode.
     */
    public boolean ensurePermissions(Activity activity, String[] permissions, @StringRes int rationale, int requestCode) {
        boolean granted = true;
        boolean explain = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (granted) return true;
        if (explain) Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    /**
     * What the app keeps of the signed-in user between fetches.
     */
    public class Cache {
        /**
         * Drops a request that was reviewed or dismissed from the user's pending reviews.
         */
        public void removeMaintenanceRequest(MaintenanceRequest request) {
            if (user == null) return;
            Iterator<MaintenanceRequest> reviews = user.getMaintenanceReviews().iterator();
            while (reviews.hasNext()) {
                if (reviews.next().getId().equals(request.getId())) reviews.remove();
            }
        }
    }
}
