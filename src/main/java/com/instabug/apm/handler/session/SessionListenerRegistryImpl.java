/*
 * Keeps session listeners in a concurrent set, so adding the same listener twice keeps one entry,
 * and adding is allowed while another thread iterates. Callers get a read-only view of the set.
 */
package com.instabug.apm.handler.session;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionListenerRegistryImpl implements SessionListenerRegistry {

    @NonNull
    private final Set listeners;

    public SessionListenerRegistryImpl() {
        this.listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    @Override
    @NonNull
    public Collection getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    @Override
    public void addListener(@NonNull SessionListener listener) {
        this.listeners.add(listener);
    }
}
