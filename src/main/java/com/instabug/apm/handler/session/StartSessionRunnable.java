/*
 * Final step of starting a session, run on the session executor under the plugin-wide lock. If no
 * session is current, it inserts the new session into the cache and makes the result current. It
 * then handles the first session, enforces the session limit and notifies listeners.
 */
package com.instabug.apm.handler.session;

import com.instabug.apm.APMPlugin;
import com.instabug.apm.cache.model.ApmSession;
import com.instabug.library.model.common.Session;

class StartSessionRunnable implements Runnable {
    final StartSessionExecutable owner;

    StartSessionRunnable(StartSessionExecutable owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (APMPlugin.lock) {
            SessionHandlerImpl sessionHandler = owner.dispatcher.sessionHandler;
            ApmSession cachedApmSession = sessionHandler.getCurrentSession();

            // Checked again under the lock because a session may have become current since
            // startSession checked.
            if (cachedApmSession == null) {
                sessionHandler.setCurrentSession(sessionHandler.sessionCache.insertSession(owner.dispatcher.session));

                ApmSession newApmSession = sessionHandler.getCurrentSession();

                // A null result from insertSession leaves no current session and skips the
                // follow-up work.
                if (newApmSession != null) {
                    sessionHandler.handleFirstSession(newApmSession);
                    sessionHandler.enforceSessionLimit();

                    // Listeners receive both the new session and the one stored before it.
                    Session oldSession = sessionHandler.sessionCache.getPreviousSession(newApmSession.getId());

                    SessionListeners.notifySessionStarted(newApmSession, oldSession);
                }
            } else {
                sessionHandler.logger.error("Attempted to start session while another session is already running. Skipping..");
            }

        }
    }
}
