// Stand-in for Instabug's APM session record: the core session's data plus duration, end reason and sync state.
package com.instabug.apm.cache.model;

import com.instabug.library.model.common.Session;

public class ApmSession extends Session {

    private final long durationMicros;
    private final int terminationCode;
    private volatile int syncStatus;

    public ApmSession(String id, String deviceModel, String os, String appVersion, String uuid, long durationMicros,
                      long startTimestampMicros, long startNanoTime, String version, int terminationCode, int syncStatus) {
        super(id, deviceModel, os, appVersion, uuid, startTimestampMicros, startNanoTime, version);
        this.durationMicros = durationMicros;
        this.terminationCode = terminationCode;
        this.syncStatus = syncStatus;
    }

    public long getDurationMicros() {
        return durationMicros;
    }

    /** -1 while running, else the reason the session ended (1: crash). */
    public int getTerminationCode() {
        return terminationCode;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }
}
