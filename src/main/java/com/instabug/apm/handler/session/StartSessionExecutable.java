/*
 * Middle step of starting a session: when executed, it queues a StartSessionRunnable on the
 * handler's session executor, where the session is actually inserted.
 */
package com.instabug.apm.handler.session;

import com.instabug.library.internal.utils.stability.execution.Executable;

class StartSessionExecutable implements Executable {
    final DispatchStartSessionRunnable dispatcher;

    StartSessionExecutable(DispatchStartSessionRunnable dispatcher) {
        super();
        this.dispatcher = dispatcher;
    }

    @Override
    public void execute() {
        dispatcher.sessionHandler.executor.execute(new StartSessionRunnable(this));
    }
}
