package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Google Play services' analytics tracker: logs each hit and keeps the screen names sent. */
public class Tracker {

    private String mScreenName;
    private final List<String> mSentScreenNames = new ArrayList<>();

    Tracker() {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", "hit " + params + " screen " + mScreenName);
        mSentScreenNames.add(mScreenName);
    }

    /** For tests: screen name of every hit sent, oldest first. */
    public List<String> getSentScreenNames() {
        return mSentScreenNames;
    }

    /** For tests: screen name of the last hit sent, or null. */
    public String getLastScreenName() {
        return mSentScreenNames.isEmpty() ? null : mSentScreenNames.get(mSentScreenNames.size() - 1);
    }
}
