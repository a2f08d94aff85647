// Stand-in for Instabug's network log store: logs are written on flush, read per APM session, trimmed to the configured limit.
package com.instabug.apm.cache.handler.networklog;

import com.instabug.apm.di.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

public class NetworkLogStore {

    private final List<Object[]> pending = new ArrayList<>();
    private final List<Object[]> logs = new ArrayList<>();
    private boolean logging = true;

    public synchronized void insert(String sessionId, Object log) {
        if (logging) pending.add(new Object[]{sessionId, log});
    }

    public synchronized List<Object> getNetworkLogs(String sessionId) {
        List<Object> result = new ArrayList<>();
        for (Object[] l : logs) if (l[0].equals(sessionId)) result.add(l[1]);
        return result;
    }

    public synchronized void clearLogs() {
        pending.clear();
        logs.clear();
    }

    /** Pending logs are dropped and no new ones are taken. */
    public synchronized void stopLogging() {
        logging = false;
        pending.clear();
    }

    public synchronized void flushLogs() {
        logs.addAll(pending);
        pending.clear();
    }

    /** Keeps the newest logs, as many as the APM config allows. */
    public synchronized void trimLogs() {
        int limit = ServiceLocator.getApmConfig().getNetworkLogsLimit();
        if (logs.size() > limit) logs.subList(0, logs.size() - limit).clear();
    }
}
