// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage): a message
// read from the extras it was delivered with: "google.message_id", the notification's
// "gcm.notification.title"/"gcm.notification.body", and the data pairs (every key outside the
// "google." and "gcm." prefixes, "from", "message_type" and "collapse_key").
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getMessageId() {
        // Only this key is read; FCM's RemoteMessage falls back to "message_id" when
        // "google.message_id" is absent.
        return bundle.getString("google.message_id");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The notification part, or null when the message carries none. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.")) return new Notification(bundle);
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(Bundle bundle) {
            // Only the gcm.notification. keys are read; FCM reads the shorter gcm.n. keys
            // (gcm.n.title, gcm.n.body) first.
            this.title = bundle.getString("gcm.notification.title");
            this.body = bundle.getString("gcm.notification.body");
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
