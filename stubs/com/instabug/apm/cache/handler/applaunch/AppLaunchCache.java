// Stand-in for Instabug's app launch cache: launches kept per APM session, counted per session window, trimmed per type.
package com.instabug.apm.cache.handler.applaunch;

import com.instabug.apm.cache.model.AppLaunchModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppLaunchCache {

    private static final class Row {
        final long id;
        final String sessionId;
        final AppLaunchModel launch;

        Row(long id, String sessionId, AppLaunchModel launch) {
            this.id = id;
            this.sessionId = sessionId;
            this.launch = launch;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private long nextId = 1;

    public synchronized long addLaunch(String sessionId, AppLaunchModel launch) {
        if (sessionId == null || launch == null) return -1;
        rows.add(new Row(nextId, sessionId, launch));
        return nextId++;
    }

    public synchronized List<AppLaunchModel> getLaunches(String sessionId) {
        List<AppLaunchModel> launches = new ArrayList<>();
        for (Row row : rows) if (row.sessionId.equals(sessionId)) launches.add(row.launch);
        return launches;
    }

    public synchronized void clearLaunches() {
        rows.clear();
    }

    public synchronized void deleteSessionLaunches(String sessionId) {
        rows.removeIf(row -> row.sessionId.equals(sessionId));
    }

    /** The session's launches of that type that started within sessionWindow ms of its latest one. */
    public synchronized int countLaunches(String sessionId, long sessionWindow, String launchId) {
        long latest = Long.MIN_VALUE;
        for (Row row : rows) if (matches(row, sessionId, launchId)) latest = Math.max(latest, row.launch.getStartTimeMillis());
        int count = 0;
        for (Row row : rows) if (matches(row, sessionId, launchId) && latest - row.launch.getStartTimeMillis() <= sessionWindow) count++;
        return count;
    }

    /** Keeps only the newest countLimit launches of that type. */
    public synchronized void updateLaunchSession(long countLimit, String launchId) {
        int keep = 0;
        for (Row row : rows) if (row.launch.getLaunchId().equals(launchId)) keep++;
        for (Iterator<Row> it = rows.iterator(); it.hasNext() && keep > countLimit; ) {
            if (it.next().launch.getLaunchId().equals(launchId)) {
                it.remove();
                keep--;
            }
        }
    }

    private static boolean matches(Row row, String sessionId, String launchId) {
        return row.sessionId.equals(sessionId) && row.launch.getLaunchId().equals(launchId);
    }
}
