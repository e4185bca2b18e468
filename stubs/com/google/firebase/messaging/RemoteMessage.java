/*
 * Stand-in for Firebase Cloud Messaging's message: its data payload and, for a notification
 * message, the notification's body.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(Map<String, String> data, String notificationBody) {
        mData = data != null ? data : new HashMap<String, String>();
        mNotification = notificationBody != null ? new Notification(notificationBody) : null;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    /**
     * This stub holds only the body; the Firebase notification also carries a title and other
     * fields.
     */
    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
