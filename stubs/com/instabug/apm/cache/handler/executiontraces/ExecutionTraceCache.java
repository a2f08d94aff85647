// Stand-in for Instabug's in-memory execution trace cache (traces still running); kept like the store.
package com.instabug.apm.cache.handler.executiontraces;

public class ExecutionTraceCache extends ExecutionTraceStore {
}
