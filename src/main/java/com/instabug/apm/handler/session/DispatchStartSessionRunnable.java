/*
 * First step of starting a session. When run, it passes a StartSessionExecutable to the handler's
 * exception handler, and that executable queues the actual start on the session executor.
 */
package com.instabug.apm.handler.session;

import com.instabug.library.model.common.Session;

class DispatchStartSessionRunnable implements Runnable {
    final SessionHandlerImpl sessionHandler;
    final Session session;

    DispatchStartSessionRunnable(SessionHandlerImpl sessionHandler, Session session) {
        super();
        this.sessionHandler = sessionHandler;
        this.session = session;
    }

    @Override
    public void run() {
        sessionHandler.exceptionHandler.execute(new StartSessionExecutable(this));
    }
}
