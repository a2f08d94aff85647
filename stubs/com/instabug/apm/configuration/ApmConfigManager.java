// Stand-in for Instabug's APM config manager: told about the first session and about sessions dropped over the limit.
package com.instabug.apm.configuration;

public class ApmConfigManager {

    private volatile boolean firstSessionSeen;
    private volatile int droppedSessions;

    public void onFirstSession() {
        firstSessionSeen = true;
    }

    public synchronized void onSessionsDeleted(int count) {
        droppedSessions += count;
    }

    public int getDroppedSessions() {
        return droppedSessions;
    }
}
