// Stand-in for Instabug's settings: the primary colour and the crashed-session flag.
package com.instabug.library.settings;

import android.graphics.Color;

public final class SettingsManager {

    private static final SettingsManager INSTANCE = new SettingsManager();

    /**
     * No setter exists here, so this default colour is always returned, unlike Instabug, where the
     * app sets it through Instabug.setPrimaryColor.
     */
    private volatile int primaryColor = Color.parseColor("#1D82DC");
    private volatile boolean crashedSession;

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void setCrashedSession(boolean crashed) {
        crashedSession = crashed;
    }
}
