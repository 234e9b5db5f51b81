package com.google.firebase.messaging;

import androidx.collection.ArrayMap;

import java.util.Map;

/** Stand-in for Firebase Cloud Messaging's push message: a data map and an optional notification title/body. */
public class RemoteMessage {

    public static class Notification {

        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final ArrayMap<String, String> mData = new ArrayMap<>();
    private final Notification mNotification;

    /** A data-only message. */
    public RemoteMessage(Map<String, String> data) {
        this(data, null, null);
    }

    /** A message with a notification part when title or body is given. */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        mData.putAll(data);
        mNotification = title == null && body == null ? null : new Notification(title, body);
    }

    /** An androidx ArrayMap, as the app casts it. */
    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }
}
