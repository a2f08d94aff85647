/*
 * Ends the handler's current session. It clears the pending start guard, builds a final copy of
 * the current session with its measured duration and the end reason, clears the current session,
 * queues the copy for saving and tells the experiment handler. With no current session it logs an
 * error instead. In both cases the V3 session flag in config is refreshed from the core.
 */
package com.instabug.apm.handler.session;

import com.instabug.apm.cache.model.ApmSession;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.internal.utils.stability.execution.Executable;

import java.util.concurrent.TimeUnit;

class EndSessionExecutable implements Executable {
    final SessionHandlerImpl sessionHandler;
    final int reason;

    EndSessionExecutable(SessionHandlerImpl sessionHandler, int reason) {
        super();
        this.sessionHandler = sessionHandler;
        this.reason = reason;
    }

    @Override
    public void execute() {
        // Cleared first so that a later startSession call is accepted, even when no session was
        // running.
        sessionHandler.pendingStartTask = null;
        ApmSession cachedCurrentSession = sessionHandler.getCurrentSession();
        if (cachedCurrentSession != null) {
            // Duration is measured on the monotonic nanosecond clock from the stored start; for
            // example, 2,500,000,000 ns becomes 2,500,000 µs.
            long durationNs = System.nanoTime() - cachedCurrentSession.getStartNanoTime();
            long durationInMicroSeconds = TimeUnit.NANOSECONDS.toMicros(durationNs);

            ApmSession finalSession = new ApmSession(
                cachedCurrentSession.getId(),
                cachedCurrentSession.getDeviceModel(),
                cachedCurrentSession.getOs(),
                cachedCurrentSession.getAppVersion(),
                cachedCurrentSession.getUuid(),
                durationInMicroSeconds,
                cachedCurrentSession.getStartTimestampMicros(),
                cachedCurrentSession.getStartNanoTime(),
                cachedCurrentSession.getVersion(),
                reason,
                -1
            );

            sessionHandler.setCurrentSession(null);

            /**
             * persist session and forward it to experiment component on session ended
             */
            sessionHandler.executor.execute(new SaveSessionRunnable(this, finalSession));
            sessionHandler.notifyExperimentHandler(finalSession);

            sessionHandler.logger.debug("Ending session #" + finalSession.getId());
        } else {
            sessionHandler.logger.error("Attempted to end session without calling start");
        }
        sessionHandler.config.setV3SessionEnabled(InstabugCore.isV3SessionEnabled());
    }
}
