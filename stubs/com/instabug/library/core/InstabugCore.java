// Stand-in for Instabug's core facade: the running core session, the user's entered name and email, error reports.
package com.instabug.library.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.Nullable;

import com.instabug.library.Instabug;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.model.common.Session;

import java.util.List;
import java.util.UUID;

import kotlin.jvm.functions.Function1;

public final class InstabugCore {

    @Nullable
    private static volatile Session runningSession;
    private static volatile boolean v3SessionEnabled = true;
    @Nullable
    private static volatile Function1<List<String>, List<String>> v3SessionBatchingFilter;

    private InstabugCore() {
    }

    /** Starts a new core session (one per SDK start). */
    public static void startSession() {
        long nowMicros = System.currentTimeMillis() * 1000L;
        runningSession = new Session(UUID.randomUUID().toString(), Build.MODEL, "Android " + Build.VERSION.SDK_INT,
                appVersion(), UUID.randomUUID().toString(), nowMicros, System.nanoTime(),
                v3SessionEnabled ? "V3" : "V2");
    }

    @Nullable
    public static Session getRunningSession() {
        return runningSession;
    }

    public static boolean isV3SessionEnabled() {
        return v3SessionEnabled;
    }

    /** Sessions that the filter lets through may be sent in the next batch. */
    public static void notifyV3SessionDataReadiness(Function1<List<String>, List<String>> filter) {
        v3SessionBatchingFilter = filter;
    }

    public static void reportError(Throwable error, String message) {
        IBGDiagnostics.reportNonFatal(error, message);
    }

    @Nullable
    public static String getEnteredEmail() {
        return prefs() == null ? null : prefs().getString("entered_email", null);
    }

    public static void setEnteredEmail(String email) {
        if (prefs() != null) prefs().edit().putString("entered_email", email).apply();
    }

    @Nullable
    public static String getEnteredUsername() {
        return prefs() == null ? null : prefs().getString("entered_name", null);
    }

    public static void setEnteredUsername(String name) {
        if (prefs() != null) prefs().edit().putString("entered_name", name).apply();
    }

    /** The app never registers a push token with Instabug. */
    @Nullable
    public static String getPushNotificationToken() {
        return null;
    }

    @Nullable
    static SharedPreferences prefs() {
        Context context = Instabug.getApplicationContext();
        return context == null ? null : context.getSharedPreferences("instabug", Context.MODE_PRIVATE);
    }

    private static String appVersion() {
        Context context = Instabug.getApplicationContext();
        try {
            return context == null ? "" : context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
