/*
 * Tracks the current APM session and runs its start and end. startSession runs a chain of a
 * dispatch runnable, then an executable, then a runnable on the session executor; that chain
 * inserts the session, handles the first session, enforces the limit and notifies listeners.
 * endSession passes an EndSessionExecutable to the exception handler. The remaining methods
 * delegate straight to the session cache.
 */
package com.instabug.apm.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.instabug.apm.cache.handler.session.SessionCache;
import com.instabug.apm.cache.model.ApmSession;
import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.configuration.ApmConfigManager;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.handler.experiment.ExperimentHandler;
import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler;
import com.instabug.library.model.common.Session;

import java.util.List;
import java.util.concurrent.Executor;

public class SessionHandlerImpl implements SessionHandler {

    /**
     * The fields without private are read directly by the start and end helper classes in this
     * package.
     */
    @NonNull
    final ApmConfig config;
    @NonNull
    private final ApmConfigManager configManager;
    @NonNull
    final SessionCache sessionCache;
    @NonNull
    final ExceptionHandler exceptionHandler;
    @NonNull
    final ApmLogger logger;

    @Nullable
    Runnable pendingStartTask; // guard against multiple session start

    // executor for session saving
    @NonNull
    final Executor executor;

    /**
     * Private and read or written only through the synchronized accessors below.
     */
    @Nullable
    private volatile ApmSession currentSession;

    @WorkerThread
    public void enforceSessionLimit() {

        // The oldest sessions beyond the limit are deleted and reported to the config manager when
        // the limit is enabled and the cache holds more than it allows.
        if (configManager != null && config != null) {
            if (config.isSessionLimitEnabled()) {
                int sessionLimit = config.getSessionLimit();

                // The count is taken before deleting so the number can be reported afterwards. A
                // count of zero or less skips both the delete and the report.
                int sessionsToRemoveCount = sessionCache.countSessionsToDelete(sessionLimit);
                if (sessionsToRemoveCount > 0) {
                    sessionCache.deleteOldSessions(sessionLimit);
                    configManager.onSessionsDeleted(sessionsToRemoveCount);
                }
            }
        }
    }

    @WorkerThread
    public void handleFirstSession(@NonNull ApmSession newApmSession) {
        // A session whose id is the string "1" is treated as the first session.
        if ("1".equals(newApmSession.getId())) {
            if (configManager != null) {
                configManager.onFirstSession();
            }
        }
    }

    /**
     * Called by EndSessionExecutable. The experiment handler may be absent from the locator, in
     * which case nothing happens.
     */
    final void notifyExperimentHandler(final ApmSession session) {
        if (session.getVersion().equals("V3")) {
            // no experiment handler for v3 session
            return;
        }

        ExperimentHandler experimentHandler = ServiceLocator.getExperimentHandler();
        if (experimentHandler != null) {
            experimentHandler.onSessionEnded(session.getId());
        }
    }

    @NonNull
    private Runnable createStartTask(@NonNull Session newSession) {
        return new DispatchStartSessionRunnable(this, newSession);
    }

    /**
     * Synchronized like getCurrentSession; both the start and the end helpers write through it.
     */
    synchronized void setCurrentSession(@Nullable ApmSession session) {
        currentSession = session;
    }

    public SessionHandlerImpl(@NonNull ApmConfig config, @NonNull ApmConfigManager configManager, @NonNull SessionCache sessionCache, @NonNull ExceptionHandler exceptionHandler, @NonNull ApmLogger logger) {
        this.config = config;
        this.configManager = configManager;
        this.sessionCache = sessionCache;
        this.exceptionHandler = exceptionHandler;
        this.logger = logger;
        this.executor = ServiceLocator.getSessionExecutor();
    }

    @Override
    public void startSession(@NonNull Session newSession) {
        // A start runs only when starting is enabled, no session is current and no earlier start
        // is pending. pendingStartTask stays set until EndSessionExecutable clears it, so a second
        // start before an end is ignored here.
        if (config.isSessionStartEnabled() && getCurrentSession() == null && pendingStartTask == null) {
            pendingStartTask = createStartTask(newSession);
            if (config.isSessionStartEnabled()) {
                // run() only dispatches; the session is inserted later on the session executor, so
                // getCurrentSession can still return null right after this call.
                pendingStartTask.run();
            }
        }
    }

    @Override
    @Nullable
    public synchronized ApmSession getCurrentSession() {
        return currentSession;
    }

    @Override
    public void endSession(int sessionState) {
        // The ended session is saved later on the session executor, so it may not be in the cache
        // yet when this returns.
        exceptionHandler.execute(new EndSessionExecutable(this, sessionState));
    }

    @Override
    public void deleteSessions(@NonNull List sessions) {
        sessionCache.deleteSessions(sessions);
    }

    @Override
    public void updateSessionsState(@NonNull List sessions, int sessionState) {
        sessionCache.updateSessionsState(sessions, sessionState);
    }

    @Override
    @Nullable
    public ApmSession getSessionById(String sessionId) {
        return sessionCache.getSessionById(sessionId);
    }

    @Override
    @NonNull
    public List getSessionsByIds(@NonNull List sessionIds) {
        return sessionCache.getSessionsByIds(sessionIds);
    }

    @Override
    @NonNull
    public List getAllSessions() {
        return sessionCache.getAllSessions();
    }

    @Override
    public void deleteOldSessions(int authorizedCacheCapacity) {
        sessionCache.deleteOldSessions(authorizedCacheCapacity);
    }
}
