/*
 * Holds one process-wide Volley request queue and an image loader built on it. init must run
 * before either getter, which otherwise throws IllegalStateException. Repeated init calls keep the
 * objects that already exist.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.graphics.Bitmap;

public class RequestManager {
    private static com.android.volley.RequestQueue requestQueue = null;
    private static com.android.volley.toolbox.ImageLoader imageLoader = null;

    public static void init(Context context) {
        if (requestQueue == null) {
            // Created only on the first call, so a Context passed on later calls is ignored.
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);
        }
        if (imageLoader == null) {
            // The loader sends its requests through the shared queue, so the queue is built first,
            // and it keeps fetched bitmaps in the in-memory cache below.
            imageLoader = new com.android.volley.toolbox.ImageLoader(requestQueue, new com.android.volley.toolbox.ImageLoader.ImageCache() {
                // Without a sizeOf override each entry counts as one, so at most 10 bitmaps stay
                // cached and the least recently used is evicted first.
                private final android.support.v4.util.LruCache<String, Bitmap> cache =
                        new android.support.v4.util.LruCache<String, Bitmap>(10);

                @Override
                public void putBitmap(String key, Bitmap value) {
                    cache.put(key, value);
                }

                @Override
                public Bitmap getBitmap(String key) {
                    return cache.get(key);
                }
            });
        }
    }

    public static com.android.volley.RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            throw new IllegalStateException("RequestQueue not initialized");
        }
        return requestQueue;
    }

    public static com.android.volley.toolbox.ImageLoader getImageLoader() {
        if (imageLoader == null) {
            throw new IllegalStateException("ImageLoader not initialized");
        }
        return imageLoader;
    }
}
