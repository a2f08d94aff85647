/*
 * Drives the APM session handler through start and end the way the SDK does. The helpers drain the
 * session executor after each call, so the reads that follow see finished work. The tests check
 * saved termination codes, the previous session passed to listeners, dropping of sessions past the
 * limit, and the crash handler ending the running session before it forwards the throwable. Shared
 * config and the default exception handler are restored in finally blocks.
 */
package com.instabug.apm.handler.session;

import static com.instabug.IbgTestSdk.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.instabug.IbgTestSdk;
import com.instabug.apm.cache.model.ApmSession;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.model.common.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The APM session lifecycle, as the SDK drives it when a core session starts and ends. */
@RunWith(RobolectricTestRunner.class)
public class SessionHandlerImplTest {

    /**
     * Taken when the test instance is built, before setUp starts the SDK.
     */
    private final SessionHandler handler = ServiceLocator.getSessionHandler();

    @Before
    public void setUp() {
        IbgTestSdk.start();
    }

    private ApmSession start() throws Exception {
        // Starts an APM session for the core session that IbgTestSdk.start left running. The drain
        // lets the executor finish before the current session is read.
        handler.startSession(InstabugCore.getRunningSession());
        drain(ServiceLocator.getSessionExecutor());
        return (ApmSession) handler.getCurrentSession();
    }

    private ApmSession end(ApmSession session, int reason) throws Exception {
        handler.endSession(reason);
        drain(ServiceLocator.getSessionExecutor());
        // The session is read back by id, because no current session remains once it has ended.
        return handler.getSessionById(session.getId());
    }

    @Test
    public void sessionStartedEndedAndSaved() throws Exception {
        ApmSession running = start();
        assertNotNull(running);
        // A running session reports -1; ending it with reason 0 stores 0 as its termination code.
        assertEquals(-1, running.getTerminationCode());

        ApmSession saved = end(running, 0);
        assertNull(handler.getCurrentSession());
        assertEquals(0, saved.getTerminationCode());
        assertEquals(InstabugCore.getRunningSession().getUuid(), saved.getUuid());
    }

    @Test
    public void listenersGetThePreviousSession() throws Exception {
        List<Session[]> started = new ArrayList<>();
        // Each listener call records the new session together with the previous one.
        SessionListeners.addSessionListener((newSession, previous) -> started.add(new Session[]{newSession, previous}));
        ApmSession first = end(start(), 0);
        ApmSession second = start();
        end(second, 0);

        // The last listener call belongs to the second start, and its previous session is the
        // first session, which had already ended.
        Session[] last = started.get(started.size() - 1);
        assertEquals(second.getId(), last[0].getId());
        assertEquals(first.getId(), last[1].getId());
    }

    @Test
    public void sessionsBeyondTheLimitAreDropped() throws Exception {
        ServiceLocator.getApmConfig().setSessionLimit(2);
        try {
            end(start(), 0);
            end(start(), 0);
            // Read after two sessions have filled the limit of 2, so the third session must raise
            // the dropped count by exactly one.
            int dropped = ServiceLocator.getApmConfigManager().getDroppedSessions();
            ApmSession newest = end(start(), 0);
            assertEquals(2, handler.getAllSessions().size());
            // The newest session survives and is the last in the list.
            assertEquals(newest.getId(), ((ApmSession) handler.getAllSessions().get(1)).getId());
            assertEquals(dropped + 1, ServiceLocator.getApmConfigManager().getDroppedSessions());
        } finally {
            ServiceLocator.getApmConfig().setSessionLimit(100);
        }
    }

    @Test
    public void crashEndsTheSessionAndIsForwarded() throws Exception {
        List<Throwable> forwarded = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the default handler with one that records what it receives, so forwarding can
        // be checked without ending the test process. The previous handler comes back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
        try {
            CrashSessionHandler crashHandler = new CrashSessionHandler();
            ApmSession running = start();
            RuntimeException crash = new RuntimeException("boom");
            crashHandler.uncaughtException(Thread.currentThread(), crash);
            drain(ServiceLocator.getSessionExecutor());

            // A crash ends the session with termination code 1, where a normal end gives 0.
            assertEquals(1, handler.getSessionById(running.getId()).getTerminationCode());
            assertSame(crash, forwarded.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
