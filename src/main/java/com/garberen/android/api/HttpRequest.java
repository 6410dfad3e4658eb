package com.garberen.android.api;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Volley JSON request that sends an ApiRequest.
 */
public class HttpRequest extends JsonObjectRequest {
    private final ApiRequest apiRequest;

    /**
     * Make a POST request to a valid URL
     */
    private HttpRequest(
            String url,
            final ApiRequest apiRequest
    ) {
        // This overload gets the body as JSON; the ApiRequest acts as both the success and error
        // listener.
        super(
                url,
                apiRequest.getBody(),
                apiRequest,
                apiRequest
        );
        this.apiRequest = apiRequest;
        // 20 second timeout, zero retries, so a failed request is reported once and never re-sent
        // automatically.
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Make a GET or DELETE request to a valid URL
     */
    private HttpRequest(
            int method,
            String url,
            final ApiRequest apiRequest
    ) {
        super(
                method,
                url,
                null,
                apiRequest,
                apiRequest
        );
        this.apiRequest = apiRequest;
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }


    /**
     * Create new HTTP request of method dependant on method.
     */
    public static HttpRequest create(
            ApiRequest.HttpMethod method,
            URL url,
            ApiRequest apiRequest
    ) {
        HttpRequest request;
        switch (method) {
            case GET:
                // Body fields become query parameters, e.g. {"page":2} gives "...?page=2".
                URL getUrl = appendParams(url, apiRequest.getBody());
                request = new HttpRequest(Method.GET, getUrl.toString(), apiRequest);
                break;
            case POST:
                request = new HttpRequest(url.toString(), apiRequest);
                break;
            case DELETE:
                URL delUrl = appendParams(url, apiRequest.getBody());
                request = new HttpRequest(Method.DELETE, delUrl.toString(), apiRequest);
                break;
            default:
                throw new RuntimeException("I hate your face");
        }
        return request;
    }


    /**
     * Sets the request headers from the ApiRequest
     */
    @Override
    public Map<String, String> getHeaders() {
        return apiRequest.getHeaders();
    }


    /**
     * Append the GET parameters in the body to the URL
     */
    static private URL appendParams(URL url, JSONObject paramJson) {
        // An empty body still appends "?" with nothing after it, since only null returns early.
        if (paramJson == null) return url;

        try {
            // Append the GET parameters to the url
            ArrayList<String> params = new ArrayList<>();
            Iterator<String> keys = paramJson.keys();
            while(keys.hasNext()) {
                // Read the key
                String key = keys.next();
                // URL-encode the value, skipping pairs that can't be read
                String value;
                // Keys are not URL-encoded, only values; values that getString cannot read are
                // dropped without notice.
                try {value = URLEncoder.encode(paramJson.getString(key), "UTF-8");}
                catch (Exception e) { continue; }
                // Add the pair to the url parameters.
                params.add(key + "=" + value);
            }

            // Build the URL with the query string
            return new URL(url.toString() + "?" + TextUtils.join("&", params));
        }
        catch (MalformedURLException e) { throw new RuntimeException("Malformed URL, bad developer"); }
    }

}
