/*
 * Puts two trace layers, a store and a cache, both taken from the service locator, behind one
 * handler. Reads go to the store only. Clearing and stopping apply to the store first and then the
 * cache, and clearing also resets the trace count in the session stats cache when one is
 * available.
 */
package com.instabug.apm.handler.executiontraces;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceCache;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceStore;
import com.instabug.apm.cache.handler.session.SessionStatsCache;
import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.handler.session.SessionHandler;
import com.instabug.apm.logger.internal.ApmLogger;

import java.util.List;

@WorkerThread
public class ExecutionTraceHandlerImpl implements ExecutionTraceHandler {

    private ExecutionTraceStore traceStore = ServiceLocator.getExecutionTraceStore();
    private ExecutionTraceCache traceCache = ServiceLocator.getExecutionTraceCache();
    private ApmLogger logger = ServiceLocator.getApmLogger();
    private SessionHandler sessionHandler = ServiceLocator.getSessionHandler();

    /**
     * May be null; clearTraces resets its trace count only when it is present.
     */
    @Nullable
    private SessionStatsCache sessionStats = ServiceLocator.getSessionStatsCache();

    private ApmConfig config = ServiceLocator.getApmConfig();

    /**
     * Returns whatever the store returns, which may be null.
     */
    @Override
    @Nullable
    public List getExecutionTraces(String sessionId) {
        return traceStore.getExecutionTraces(sessionId);
    }

    @Override
    public void clearTraces() {
        traceStore.clearTraces();
        traceCache.clearTraces();

        if (sessionStats != null) sessionStats.resetTraceCount();
    }

    @Override
    public void stopTracing() {
        traceStore.stopTracing();
        traceCache.stopTracing();
    }

}
