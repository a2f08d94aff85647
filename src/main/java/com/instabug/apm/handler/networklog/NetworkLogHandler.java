/*
 * Declares reading a session's network logs, and clearing, flushing, trimming and stopping
 * (synchronously or asynchronously) the logging.
 */
package com.instabug.apm.handler.networklog;

import androidx.annotation.Nullable;

import java.util.List;

public interface NetworkLogHandler {

    @Nullable
    List getNetworkLogs(String sessionId);

    void clearLogs();

    void stopLoggingAsync();

    void flushLogs();

    void stopLogging();

    void trimLogs();

}
