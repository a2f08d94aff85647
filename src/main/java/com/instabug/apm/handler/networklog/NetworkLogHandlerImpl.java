/*
 * Applies each network log operation to two layers, a store and then a cache, while reads are
 * served by the store alone. Clearing also resets the log count in the session stats cache when
 * that cache exists. Stopping can run on the caller's thread, or be handed to a named executor
 * from the service locator, in which case the call returns before either layer has stopped.
 */
package com.instabug.apm.handler.networklog;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.instabug.apm.cache.handler.networklog.NetworkLogCache;
import com.instabug.apm.cache.handler.networklog.NetworkLogStore;
import com.instabug.apm.cache.handler.session.SessionStatsCache;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.logger.internal.ApmLogger;

import java.util.List;

@WorkerThread
public class NetworkLogHandlerImpl implements NetworkLogHandler {

    private final NetworkLogStore networkLogStore = ServiceLocator.getNetworkLogStore();
    private final NetworkLogCache networkLogCache = ServiceLocator.getNetworkLogCache();
    private final ApmLogger logger = ServiceLocator.getApmLogger();

    @Nullable
    private final SessionStatsCache sessionStats = ServiceLocator.getSessionStatsCache();

    @Override
    @Nullable
    public List getNetworkLogs(String sessionId) {
        return networkLogStore.getNetworkLogs(sessionId);
    }

    @Override
    public void clearLogs() {
        logger.debug("Clearing cached APM network logs");
        networkLogStore.clearLogs();
        networkLogCache.clearLogs();
        if (sessionStats != null) sessionStats.resetLogCount();
    }

    /**
     * Shared by both stop paths so the store and the cache are stopped together and in the same
     * order.
     */
    private void stopLoggingSync() {
        networkLogStore.stopLogging();
        networkLogCache.stopLogging();
    }

    @Override
    public void stopLoggingAsync() {
        // The executor is looked up by name on each call.
        ServiceLocator.getExecutor("network_log_stop_thread_executor").execute(() -> this.stopLoggingSync());
    }

    @Override
    public void flushLogs() {
        networkLogStore.flushLogs();
        networkLogCache.flushLogs();
    }

    @Override
    public void stopLogging() {
        // Stops both layers before returning.
        stopLoggingSync();
    }

    @Override
    public void trimLogs() {
        networkLogStore.trimLogs();
        networkLogCache.trimLogs();
    }

}
