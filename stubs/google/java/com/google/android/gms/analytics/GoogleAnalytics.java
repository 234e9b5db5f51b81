package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for Google Play services' analytics entry point: hands out trackers that only log their hits. */
public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /** The tracker configuration (an xml resource) is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
