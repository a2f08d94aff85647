// Stand-in for the Google Places SDK's entry point: remembers its initialisation for this application.
package com.google.android.libraries.places.api;

import android.content.Context;

import java.util.Locale;

public final class Places {
    private static Context initializedFor;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey, Locale locale) {
        initializedFor = context.getApplicationContext();
    }

    /** Only for the application that initialised it. */
    public static synchronized boolean isInitialized() {
        return initializedFor != null && initializedFor == android.app.ActivityThread.currentApplication();
    }
}
