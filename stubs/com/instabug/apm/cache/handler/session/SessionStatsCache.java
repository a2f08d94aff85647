// Stand-in for Instabug's APM session counters: launches per session, and trace and network log totals.
package com.instabug.apm.cache.handler.session;

import java.util.HashMap;
import java.util.Map;

public class SessionStatsCache {

    private final Map<String, Integer> launchesTotal = new HashMap<>();
    private final Map<String, Integer> launchCount = new HashMap<>();
    private int traceCount;
    private int logCount;

    public synchronized void incrementCount(String sessionId, int by) {
        launchesTotal.merge(sessionId, by, Integer::sum);
    }

    /** The session's launches within the session window. */
    public synchronized void updateLaunchCount(String sessionId, int count) {
        launchCount.put(sessionId, count);
    }

    public synchronized int getLaunchesTotal(String sessionId) {
        return launchesTotal.getOrDefault(sessionId, 0);
    }

    public synchronized int getLaunchCount(String sessionId) {
        return launchCount.getOrDefault(sessionId, 0);
    }

    public synchronized void incrementTraceCount() {
        traceCount++;
    }

    public synchronized void incrementLogCount() {
        logCount++;
    }

    public synchronized int getTraceCount() {
        return traceCount;
    }

    public synchronized int getLogCount() {
        return logCount;
    }

    public synchronized void resetTraceCount() {
        traceCount = 0;
    }

    public synchronized void resetLogCount() {
        logCount = 0;
    }

    public synchronized void flushCounters() {
        launchesTotal.clear();
        launchCount.clear();
        traceCount = 0;
        logCount = 0;
    }
}
