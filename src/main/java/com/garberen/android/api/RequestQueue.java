package com.garberen.android.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Request queue is a singleton that instantiates a Volley request queue.
 * Queue is initialized at construct and will re-instantiate if it's ever null.
 */
public class RequestQueue {

    @SuppressLint("StaticFieldLeak")
    private static RequestQueue instance;
    private com.android.volley.RequestQueue queue;
    private final ImageLoader imageLoader;
    /**
     * Static so getQueue can rebuild the queue later; only the application context is kept, which
     * avoids leaking an Activity.
     */
    private static Context appContext;


    /**
     * Instantiate the RequestQueue with the image loader
     */
    private RequestQueue(Context context) {
        // Keep the application context for the volley queue
        appContext = context.getApplicationContext();
        // Get or create a volley request queue
        queue = getQueue();
        // Initialize the image loader class.
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            // Holds at most 20 bitmaps, counted per entry and not by byte size.
            private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) { return bitmapCache.get(url); }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmapCache.put(url, bitmap);
            }
        });
    }
    /**
     * Synchronized so concurrent first calls create only one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized RequestQueue getInstance(Context context) {
        // Create a new instance of RequestQueue
        if (instance == null) { instance = new RequestQueue(context); }
        // Return existing request queue.
        return instance;
    }

    /**
     * Returns active instance of queue, automatically instantiates
     * if it's not.
     */
    private com.android.volley.RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return queue;
    }

    /**
     * Apply a given request to the volley request queue.
     */
    public <T> void add(Request<T> request) {
        getQueue().add(request);
    }
}
