// Stand-in for Instabug's execution trace store: traces kept per APM session until cleared; stopping refuses new ones.
package com.instabug.apm.cache.handler.executiontraces;

import java.util.ArrayList;
import java.util.List;

public class ExecutionTraceStore {

    private final List<Object[]> traces = new ArrayList<>();
    private boolean tracing = true;

    /** A trace (name and duration, for example) of the session. */
    public synchronized void insert(String sessionId, Object trace) {
        if (!tracing) return;
        traces.add(new Object[]{sessionId, trace});
    }

    public synchronized List<Object> getExecutionTraces(String sessionId) {
        List<Object> result = new ArrayList<>();
        for (Object[] t : traces) if (t[0].equals(sessionId)) result.add(t[1]);
        return result;
    }

    public synchronized void clearTraces() {
        traces.clear();
    }

    public synchronized void stopTracing() {
        tracing = false;
    }
}
