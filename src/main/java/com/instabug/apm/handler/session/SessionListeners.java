/*
 * Static access to the session listener registry held by the service locator. Public code
 * registers listeners, and StartSessionRunnable uses the package-private method to notify each
 * registered listener of a new session along with the previous one, which may be null.
 */
package com.instabug.apm.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.di.ServiceLocator;
import com.instabug.library.model.common.Session;

import java.util.Collection;

public abstract class SessionListeners {

    public static void addSessionListener(@NonNull SessionListener listener) {
        SessionListenerRegistry registry = ServiceLocator.getSessionListenerRegistry();
        registry.addListener(listener);
    }

    static void notifySessionStarted(@NonNull Session newSession, @Nullable Session oldSession) {
        SessionListenerRegistry registry = ServiceLocator.getSessionListenerRegistry();

        Collection<SessionListener> listeners = registry.getListeners();

        for (SessionListener listener : listeners) {
            listener.onNewSessionStarted(newSession, oldSession);
        }
    }

}
