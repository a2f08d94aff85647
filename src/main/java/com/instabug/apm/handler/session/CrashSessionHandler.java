/*
 * Handles an uncaught exception in two steps. If session tracking is enabled, it marks the session
 * as crashed in the SDK settings and ends the current APM session. It then passes the exception to
 * the handler that was the default when this object was built.
 */
package com.instabug.apm.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.InstabugSDKLogger;

public class CrashSessionHandler implements Thread.UncaughtExceptionHandler {

    // previously installed handler, the crash is forwarded to it
    @Nullable
    private Thread.UncaughtExceptionHandler defaultHandler;

    private ApmConfig config;
    private SessionHandler sessionHandler;

    public CrashSessionHandler() {
        config = ServiceLocator.getApmConfig();
        sessionHandler = ServiceLocator.getSessionHandler();
        // Captured at construction, so the crash goes on to whatever handler was set before this
        // one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        if (config.isSessionTrackingEnabled()) {
            SettingsManager.getInstance().setCrashedSession(true);
            InstabugSDKLogger.d("IBG-APM", "ending APM session");
            // The value 1 is stored by EndSessionExecutable as the ended session's reason.
            sessionHandler.endSession(1);
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
