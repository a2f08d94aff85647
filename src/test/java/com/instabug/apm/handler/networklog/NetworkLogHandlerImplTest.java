/*
 * Fills the network-log store past the configured limit, then flushes and trims through the
 * handler. It then checks clearing and stopping: once stopLogging has run and its executor has
 * drained, a newly stored log does not reach the handler, even after a flush.
 */
package com.instabug.apm.handler.networklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.instabug.IbgTestSdk;
import com.instabug.apm.cache.handler.networklog.NetworkLogStore;
import com.instabug.apm.di.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Network logs trimmed, cleared and stopped, as the SDK does after a sync or on disable. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLogHandlerImplTest {

    @Test
    public void logsTrimmedClearedAndStopped() throws Exception {
        IbgTestSdk.start();
        NetworkLogHandler handler = new NetworkLogHandlerImpl();
        NetworkLogStore store = ServiceLocator.getNetworkLogStore();
        int limit = ServiceLocator.getApmConfig().getNetworkLogsLimit();
        // With a limit of L, L + 5 logs are stored. Trimming keeps the newest L, so the first one
        // left is the sixth, GET /tips/5.
        for (int i = 0; i < limit + 5; i++) store.insert("s1", "GET /tips/" + i);
        handler.flushLogs();
        handler.trimLogs();

        List logs = handler.getNetworkLogs("s1");
        assertEquals(limit, logs.size());
        assertEquals("GET /tips/5", logs.get(0));

        ServiceLocator.getSessionStatsCache().incrementLogCount();
        handler.clearLogs();
        assertTrue(handler.getNetworkLogs("s1").isEmpty());
        assertEquals(0, ServiceLocator.getSessionStatsCache().getLogCount());

        handler.stopLogging();
        // Waits for the work queued on the stop executor to finish, so the late insert happens
        // after stopping has taken effect.
        IbgTestSdk.drain(ServiceLocator.getExecutor("network_log_stop_thread_executor"));
        store.insert("s1", "GET /late");
        handler.flushLogs();
        assertTrue(handler.getNetworkLogs("s1").isEmpty());
    }
}
