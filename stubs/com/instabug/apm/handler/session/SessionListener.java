// Stand-in for Instabug's APM session listener.
package com.instabug.apm.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.model.common.Session;

public interface SessionListener {

    void onNewSessionStarted(@NonNull Session newSession, @Nullable Session previousSession);
}
