// Stand-in for Firebase Cloud Messaging: this install's token and topic subscriptions; deliver/refreshToken play
// the push server, starting the app's MESSAGING_EVENT service with the message or the new token.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String EXTRA_TOKEN = "token";

    private static Application owner;
    private static FirebaseMessaging instance;

    private final Set<String> topics = new HashSet<>();
    private String token;

    /** One instance per application, as with the default FirebaseApp. */
    public static synchronized FirebaseMessaging getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || owner != app) {
            owner = app;
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        // Made locally at once; Firebase gets the token from its servers, so its task may complete
        // later.
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** Sends a message to this device; one addressed to a topic ("from" /topics/NAME) only while subscribed. */
    public static boolean deliver(Context context, RemoteMessage message) {
        String from = message.getFrom();
        if (from != null && from.startsWith("/topics/")
                && !getInstance().topics.contains(from.substring("/topics/".length()))) {
            return false;
        }
        startService(context, new Intent(ACTION_MESSAGE).putExtras(message.bundle));
        return true;
    }

    /** Replaces this install's token and tells the app's service. */
    public static void refreshToken(Context context) {
        FirebaseMessaging messaging = getInstance();
        messaging.token = null;
        startService(context, new Intent(ACTION_NEW_TOKEN).putExtra(EXTRA_TOKEN, messaging.getToken().getResult()));
    }

    /** To the service whose intent filter has MESSAGING_EVENT, as the push client finds it. */
    private static void startService(Context context, Intent intent) {
        Intent query = new Intent(ACTION_MESSAGE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (!services.isEmpty()) intent.setClassName(context, services.get(0).serviceInfo.name);
        context.startService(intent.setPackage(context.getPackageName()));
    }
}
