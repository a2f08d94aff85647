/*
 * Persists an ended session through the session cache, which it reaches via its owning
 * EndSessionExecutable. It runs on the session executor.
 */
package com.instabug.apm.handler.session;

import com.instabug.apm.cache.model.ApmSession;

class SaveSessionRunnable implements Runnable {
    final EndSessionExecutable owner;
    final ApmSession savedSession;

    SaveSessionRunnable(EndSessionExecutable owner, ApmSession session) {
        super();
        this.owner = owner;
        this.savedSession = session;
    }

    @Override
    public void run() {
        owner.sessionHandler.sessionCache.saveSession(savedSession);
    }
}
