package com.garberen.android.api;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garberen.android.Application;
import com.garberen.android.DebugFlags;
import com.garberen.android.util.CrashReporter;
import com.niido.niidomd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiRequest - Represents an HTTP request to the API; interpreting error states and
 * delivering the result on the main thread.
 *
 * Extend to add new methods to the API. Features cache capabilities:
 *
 * Usage:
 * - Instantiation: Define a new ApiRequest then send it. ApiRequest.Callback will be called.
 * - { String path: path to API endpoint, path will be appended to api.
 *  ApiRequest.HttpMethod method: one of GET, POST or DELETE.
 *  long maxAgeSeconds: seconds to cache, set to 0 to avoid caching,
 *  ApiRequest.Callback callback: called with data, errors, etc. }
 *
 * Caching (HttpMethod.GET only):
 * - A cached response younger than maxAgeSeconds is delivered instead of sending the request.
 *
 * Configurable for manual caching via:
 * - ApiRequest.cacheKeys     (see below)
 * - ApiRequest.skipCache()
 * - ApiRequest.notifySuccess() after a successful response,
 *   by default clears associated cacheKeys.
 */
public abstract class ApiRequest implements Response.ErrorListener, Response.Listener<JSONObject> {

    /*
     * Cache keys to be cleared after a request succeeds, keys must match the paths that were
     * passed when instantiating other ApiRequests. Defaults to none cleared.
     */
    public String[] cacheKeys = new String[] {};

    /*
     * The JSONObject request body
     */
    public JSONObject body = new JSONObject();


    /**
     * Construct an API HTTP request, deliver the result via callback; GET data is
     * cached for maxAgeSeconds, unless maxAgeSeconds is 0.
     * @param path path to API endpoint, path will be appended to api
     * @param method one of GET, POST or DELETE
     * @param maxAgeSeconds seconds to cache, set to 0 to avoid caching
     * @param callback called with data, errors, etc.
     *
     * @throws RuntimeException when path results in a malformed URL
     */
    public ApiRequest(
            String path,
            HttpMethod method,
            long maxAgeSeconds,
            Callback callback
    ) {
        // The callback is stored first, so it is set even if URL construction below throws.
        this.callback = callback;

        // Disable cache for non GET requests
        if (method != HttpMethod.GET) {
            // Only GET responses are cached; forcing zero here also stops onResponse from writing
            // a cache file for POST or DELETE.
            maxAgeSeconds = 0;
        }
        this.maxAgeSeconds = maxAgeSeconds;

        // Init File with path appended to cache-dir
        cacheFile = new File(Application.getContext().getCacheDir() + "/" + path.replaceAll("/", "-"));
        try {
            // An empty file is created up front so lastModified has a real value; readCache then
            // returns null for it, which forces a network request.
            if (!cacheFile.exists()) cacheFile.createNewFile();
        } catch (IOException e) { e.printStackTrace(); }

        // Init URL with path appended to api endpoint.
        try {
            // The base URL is expected to end with a slash, since "api/" is appended directly.
            this.url = new URL(Application.getInstance().getBaseUrl() + "api/" + path);
            this.method = method;
        }
        catch (MalformedURLException e) { throw new RuntimeException("Malformed URL, bad developer"); }
    }

    /**
     * 1 hour default maxAgeSeconds
     */
    public ApiRequest(
            String path,
            HttpMethod method,
            ApiRequest.Callback callback
    ) { this(path, method , 60 * 60, callback); }


    /**
     * Retrieve the JSONObject request body
     */
    JSONObject getBody() { return body; }


    // Configurable properties.
    private final Callback callback;
    private final URL url;
    private final HttpMethod method;
    private final File cacheFile;
    private final long maxAgeSeconds;

    // Cache control
    private boolean forceRefresh = false;

    /**
     * Bypasses a valid cache for the next send only as long as the flag stays set; the response
     * still rewrites the cache.
     */
    public ApiRequest skipCache() {
        forceRefresh = true;
        return this;
    }
    public ApiRequest setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        return this;
    }

    /**
     * Supported HTTP methods
     */
    public enum HttpMethod { GET, POST, DELETE }

    /**
     * Send the request, when caching it will first try to load from cache.
     */
    public final void send() {

        // Setup old and new dates to test.
        Date oldDate = new Date(cacheFile.lastModified());
        Date nowDate = new Date();

        // Figure out the age of the cache file in seconds.
        long msDiff = nowDate.getTime() - oldDate.getTime();
        // Age is truncated to whole seconds, e.g. 3,599,900 ms gives 3599 s, which is still valid
        // for a 3600 s max age; a zero max age never is.
        long lastModSec = TimeUnit.MILLISECONDS.toSeconds(msDiff);
        JSONObject cacheObj = readCache();

        // If cache is still valid, fetch & return it.
        if (lastModSec < maxAgeSeconds && cacheObj != null && !forceRefresh
        && !DebugFlags.disableCache) {
            // Cached data is posted to the main thread so callers see the same threading as a
            // network response.
            deliverCached(callback, cacheObj);
        }
        // Otherwise; Send the request, callbacks will write caches
        else {
            RequestQueue queue = RequestQueue.getInstance(Application.getContext());
            Log.d("api.Request", method + " request to: " + url);
            queue.add(HttpRequest.create(method, url, this));
        }
    }

    /**
     * Attempt to read the response cache.
     * @return  The JSONObject stored in the cache, else returns null
     *          if it can't be read.
     */
    private JSONObject readCache() {
        try {
            FileInputStream in = new FileInputStream(cacheFile);
            // available() sizes the buffer from the file length, and a single read() is relied on
            // to fill it.
            byte[] inData = new byte[in.available()];
            in.read(inData);
            in.close();
            String cacheStr = new String(inData);
            // An empty file, as created by the constructor, is treated as no cache.
            if (!TextUtils.isEmpty(cacheStr)) {
                return new JSONObject(cacheStr);
            }
        } catch (IOException | JSONException e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Delivers a response via successful callback on the main thread.
     * @param callback
     * @param response
     */
    private void deliverCached(final Callback callback, final JSONObject response) {
        Handler mainHandler = new Handler(Application.getInstance().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(response);
            }
        });
    }

    /**
     * Set request headers
     */
    public Map<String, String> getHeaders() { return Headers.getHeaders(); }


    ///////////////////
    /// Error Handling

    /**
     * Gracefully handles any errors by inferencing message between network errors
     * and error code errors.
     *
     * @param error The VolleyError
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // A null networkResponse means no HTTP response arrived, such as a timeout or a failure to
        // connect.
        NetworkResponse networkResponse = error.networkResponse;

        // Data argument to deliver.
        JSONObject data = null;

        // We did get a response from the server
        if (networkResponse != null) {
            // Assume that the network error is the message.
            String message = error.getMessage();

            // If there exists a response body, try to parse it as json and get `message`
            if (error.networkResponse.data != null) {
                try {
                    // When the body parses, the parsed JSON is passed on as data even if it lacks
                    // a "message" field, and the Volley message is kept.
                    JSONObject response = new JSONObject(new String(error.networkResponse.data));
                    data = response;
                    message = response.getString("message");
                } catch (JSONException e) { e.printStackTrace(); }
            }

            // Invalid session; end it and notify the user.
            if (error.networkResponse.statusCode == 401) {
                // A 401 never reaches the callback, so callers get neither onSuccess nor onFailure
                // for it.
                Application.getInstance().handleInvalidSession();
                Toast.makeText(Application.getContext(),
                        R.string.error_invalid_session, Toast.LENGTH_LONG).show();
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(Application.getContext(),
                            message, Toast.LENGTH_LONG).show();
                }
            }
            // Otherwise Deliver the error.
            else {
                deliverError(callback, error.networkResponse.statusCode, message, data);
            }
        }
        // Unknown network errors; Failure to connect etc
        else {
            // No status is available here, so the callback receives null.
            deliverError(callback, null, Application.getContext().getString(R.string.network_error_text), null);
        }
    }

    /**
     * Delivers any errors on the main thread.
     */
    private void deliverError(final Callback callback, final Integer status, final String message, final JSONObject response) {
        Log.d("api.Request", "request: " + url + "\nfailed with status " + status + ", message: " + message);
        Handler mainHandler = new Handler(Application.getInstance().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(status, message, ApiRequest.this, response);
            }
        });
    }

    /**
     * Ensures that the response object has a success field = true before succeeding,
     * otherwise it will deliver the message as above.
     */
    @Override
    public void onResponse(JSONObject response) {
        try {
            // getBoolean throws when "success" is missing or not a boolean, which lands in the
            // catch below as status 0.
            if (response.getBoolean("success") == true) {
                // Write cache
                if (maxAgeSeconds != 0) writeCache(response);
                // Clear the associated caches
                notifySuccess();
                // Deliver the response to callback.
                deliverCached(callback, response);
            }
            else {
                // A 200 response with success false is reported as a failure with status 200 and
                // the full body.
                deliverError(callback, 200, response.optString("message"), response);
            }
        }
        catch (Exception e) {
            CrashReporter.logException(e);
            // Status 0 marks a client-side exception, as distinct from null for no response.
            deliverError(callback, 0, "Unknown Exception: " + e.getLocalizedMessage(), null);
        }

    }


    /**
     * Writes the response to the cache file.
     * @param response
     */
    private void writeCache(final JSONObject response) {
        try (FileWriter file = new FileWriter(cacheFile)) {
            // FileWriter truncates the file, so the new response replaces the old one completely.
            file.write(response.toString());
            file.flush();
        }
        catch (IOException e) { e.printStackTrace(); }
    }


    /**
     * ApiRequest.Callback - Receives the result of an ApiRequest.
     */
    public interface Callback {
        void onSuccess(JSONObject response);
        void onFailure(Integer status, String message, ApiRequest request, JSONObject response);
    }

    /**
     * Called after a successful response, before the callback is fired.
     * Clears the cache files named in cacheKeys.
     */
    protected void notifySuccess() {
        // Subclasses can override this to clear other caches; it runs before the success callback.
        ApiRequest.clearCaches(cacheKeys);
    }



    ///////////////////
    /// Cache Mgmt

    /**
     * Clears a list of caches, stopping at the first one that fails.
     * @return returns true when every cache is cleared.
     */
    public static boolean clearCaches(String[] cacheKeys) {
        boolean cleared = true;
        for (String key : cacheKeys) {
            // After the first failure, cleared stays false and clearCache is no longer called for
            // the remaining keys.
            if (cleared && clearCache(key)) {
                cleared = true;
            } else {
                cleared = false;
            }
        }
        return cleared;
    }

    /**
     * Deletes the cache file for a key.
     *
     * @param   cacheKey  Must match the ApiRequest path used in the GET request.
     * @return  true when the cache is gone, false when it could not be deleted.
     */
    public static boolean clearCache(String cacheKey) {
        File cacheFile = new File(Application.getContext().getCacheDir() + "/" + cacheKey.replaceAll("/", "-"));
        // A missing file counts as cleared.
        return (cacheFile.exists()) ? cacheFile.delete() : true;
    }

}
