/*
 * Stores app launches in the launch cache and keeps the session stats counters in step with it.
 * addLaunch inserts the launch and bumps the session's counter by one when the returned id is not
 * -1. For such an insert that also carries a launch id, it recounts the session's launches within
 * the configured window and applies the configured count limit to that launch. Clearing all
 * launches, or removing a session's launches with the flag set, also flushes the counters.
 */
package com.instabug.apm.handler.applaunch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.instabug.apm.cache.handler.applaunch.AppLaunchCache;
import com.instabug.apm.cache.handler.session.SessionStatsCache;
import com.instabug.apm.cache.model.AppLaunchModel;
import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.di.ServiceLocator;

import java.util.List;

@WorkerThread
public class AppLaunchHandlerImpl implements AppLaunchHandler {

    private final AppLaunchCache appLaunchCache = ServiceLocator.getAppLaunchCache();
    /**
     * Null when the service locator provides no stats cache; each use below checks for null first,
     * so counter work is simply skipped.
     */
    @Nullable
    private final SessionStatsCache sessionStats = ServiceLocator.getSessionStatsCache();
    private final ApmConfig config = ServiceLocator.getApmConfig();

    private int countLaunches(String crashedSession, long sessionWindow, String lastLaunchId) {
        return appLaunchCache.countLaunches(crashedSession, sessionWindow, lastLaunchId);
    }

    @Override
    public long addLaunch(String crashedSession, AppLaunchModel launchModel) {
        long launchId = appLaunchCache.addLaunch(crashedSession, launchModel);

        if (sessionStats != null) {
            // A launch id of -1 is treated as a failed insert and leaves the counter unchanged.
            if (launchId != -1) {
                sessionStats.incrementCount(crashedSession, 1);
            }
        }
        onLaunchInserted(crashedSession, launchModel, launchId);
        return launchId;
    }

    @Override
    @Nullable
    public List getLaunches(String sessionId) {
        return appLaunchCache.getLaunches(sessionId);
    }

    @Override
    public void clearLaunches() {
        appLaunchCache.clearLaunches();
        flushCounters();
    }

    private void updateLaunchSession(long countLimit, String launchId) {
        appLaunchCache.updateLaunchSession(countLimit, launchId);
    }

    /**
     * Runs after every addLaunch call. Only a launch whose insert id is not -1 and that carries
     * its own launch id recounts the session and gets the limit from config for that launch id.
     */
    private void onLaunchInserted(String crashedSession, AppLaunchModel newLaunch, long launchId) {
        String newLaunchId = newLaunch.getLaunchId();

        if (launchId != -1 && newLaunchId != null) {
            updateSessionCount(crashedSession, newLaunchId);
            updateLaunchSession(config.getLaunchCountLimit(newLaunchId), newLaunchId);
        }
    }

    private void updateSessionCount(String crashedSession, String lastLaunchId) {
        if (sessionStats == null) {
            return;
        }

        // The config session window for this launch bounds the count; a count of zero leaves the
        // stored launch count untouched.
        int sessionCount = countLaunches(crashedSession, config.getLaunchSessionWindow(lastLaunchId), lastLaunchId);

        if (sessionCount > 0) {
            sessionStats.updateLaunchCount(crashedSession, sessionCount);
        }
    }

    @Override
    public void removeSessionLaunches(@NonNull String crashedSession, boolean removeCount) {
        appLaunchCache.deleteSessionLaunches(crashedSession);
        if (removeCount) {
            flushCounters();
        }
    }

    private void flushCounters() {
        if (sessionStats != null) {
            sessionStats.flushCounters();
        }
    }
}
