// Stand-in for Firebase Cloud Messaging's message, read from a Bundle in the FCM wire form: "from",
// "gcm.notification.title" / "gcm.notification.body", and the data pairs as the other string extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Firebase also leaves out message_type and collapse_key.
            boolean reserved = key.equals("from") || key.startsWith("gcm.") || key.startsWith("google.");
            if (value instanceof String && !reserved) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** null when the message carries no notification title or body. */
    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
