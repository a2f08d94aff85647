/*
 * Declares reading a session's execution traces, clearing all stored traces, and stopping tracing.
 */
package com.instabug.apm.handler.executiontraces;

import androidx.annotation.Nullable;

import java.util.List;

public interface ExecutionTraceHandler {

    @Nullable
    List getExecutionTraces(String sessionId);

    void clearTraces();

    void stopTracing();

}
