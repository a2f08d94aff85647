// Stand-in for Instabug's APM configuration: the switches and limits the APM handlers read (defaults until a features response sets them).
package com.instabug.apm.configuration;

import java.util.concurrent.TimeUnit;

public class ApmConfig {

    private volatile boolean sessionTrackingEnabled = true;
    private volatile boolean sessionStartEnabled = true;
    private volatile boolean sessionLimitEnabled = true;
    private volatile int sessionLimit = 100;
    private volatile boolean v3SessionEnabled;
    private volatile long launchSessionWindow = TimeUnit.MINUTES.toMillis(30);
    private volatile long launchCountLimit = 100;
    private volatile int networkLogsLimit = 200;

    public boolean isSessionTrackingEnabled() {
        return sessionTrackingEnabled;
    }

    public boolean isSessionStartEnabled() {
        return sessionStartEnabled;
    }

    public boolean isSessionLimitEnabled() {
        return sessionLimitEnabled;
    }

    public int getSessionLimit() {
        return sessionLimit;
    }

    public void setSessionLimit(int limit) {
        sessionLimit = limit;
    }

    public void setV3SessionEnabled(boolean enabled) {
        v3SessionEnabled = enabled;
    }

    /** How far back (ms) launches of this type count toward the session's launch count. */
    public long getLaunchSessionWindow(String launchId) {
        return launchSessionWindow;
    }

    /** How many launches of this type are kept. */
    public long getLaunchCountLimit(String launchId) {
        return launchCountLimit;
    }

    public void setLaunchCountLimit(long limit) {
        launchCountLimit = limit;
    }

    public int getNetworkLogsLimit() {
        return networkLogsLimit;
    }
}
