/*
 * Declares the session lifecycle (start, and end with a state) together with queries and bulk
 * operations on stored sessions: fetching by id, by ids or all, updating state, deleting given
 * sessions and trimming old ones to a capacity.
 */
package com.instabug.apm.handler.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.ApmSession;
import com.instabug.library.model.common.Session;

import java.util.List;

public interface SessionHandler {

    void deleteSessions(@NonNull List sessions);

    void updateSessionsState(@NonNull List sessions, int state);

    @Nullable
    ApmSession getSessionById(String sessionId);

    @Nullable
    Session getCurrentSession();

    @NonNull
    List getAllSessions();

    void deleteOldSessions(int authorizedCacheCapacity);

    void startSession(@NonNull Session session);

    void endSession(int sessionState);

    @NonNull
    List getSessionsByIds(@NonNull List sessionIds);

}
