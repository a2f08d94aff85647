/*
 * Seeds one execution trace in the store, another in the cache and one trace count. It then checks
 * that clearTraces empties the handler's view, the cache and the count, and that after stopTracing
 * a newly stored trace is not returned.
 */
package com.instabug.apm.handler.executiontraces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.instabug.IbgTestSdk;
import com.instabug.apm.di.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Execution traces cleared from store and cache, then tracing stopped. */
@RunWith(RobolectricTestRunner.class)
public class ExecutionTraceHandlerImplTest {

    @Test
    public void tracesClearedAndStopped() {
        IbgTestSdk.start();
        ExecutionTraceHandler handler = new ExecutionTraceHandlerImpl();
        ServiceLocator.getExecutionTraceStore().insert("s1", "load_tips");
        ServiceLocator.getExecutionTraceCache().insert("s1", "send_sos");
        ServiceLocator.getSessionStatsCache().incrementTraceCount();
        // Although one trace went into the store and one into the cache, only one comes back
        // through the handler for session s1.
        assertEquals(1, handler.getExecutionTraces("s1").size());

        handler.clearTraces();
        assertTrue(handler.getExecutionTraces("s1").isEmpty());
        assertTrue(ServiceLocator.getExecutionTraceCache().getExecutionTraces("s1").isEmpty());
        assertEquals(0, ServiceLocator.getSessionStatsCache().getTraceCount());

        handler.stopTracing();
        ServiceLocator.getExecutionTraceStore().insert("s1", "late");
        assertTrue(handler.getExecutionTraces("s1").isEmpty());
    }
}
