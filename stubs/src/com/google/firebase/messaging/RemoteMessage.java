package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Firebase Cloud Messaging SDK's message, which no registry serves: only the
 * members that fr.syverio.amicare_s.MyFirebaseMessagingService calls (getFrom, getData,
 * getNotification().getBody()).
 * A test builds one with new RemoteMessage(from, data, notification), notification being null or
 * new RemoteMessage.Notification(body), and hands it to the service's onMessageReceived.
 */
public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = Collections.unmodifiableMap(data == null ? new HashMap<String, String>() : new HashMap<>(data));
        this.notification = notification;
    }

    /** The sender. */
    public String getFrom() {
        return from;
    }

    /** The data payload, empty when the message has none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload, or null when the message has none. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
