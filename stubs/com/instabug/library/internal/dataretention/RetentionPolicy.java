// Stand-in for Instabug's retention policy: how long (ms) a table's rows are kept.
package com.instabug.library.internal.dataretention;

public class RetentionPolicy {

    private final long duration;

    public RetentionPolicy(long durationMillis) {
        this.duration = durationMillis;
    }

    public long getDuration() {
        return duration;
    }
}
