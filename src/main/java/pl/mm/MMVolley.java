package pl.mm;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Jedna kolejka Volley dla całej aplikacji, tworzona w AppPririvik.init.
 */
public class MMVolley {

    private static RequestQueue mRequestQueue;

    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Needs init() first, otherwise it returns null.
     */
    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
