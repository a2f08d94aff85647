// Stand-in for Instabug's APM session cache: sessions numbered "1", "2"... in start order, kept until deleted or trimmed.
package com.instabug.apm.cache.handler.session;

import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.ApmSession;
import com.instabug.library.model.common.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionCache {

    private final LinkedHashMap<String, ApmSession> sessions = new LinkedHashMap<>();
    private int lastId;

    /** Stores a running APM session for the core session. */
    public synchronized ApmSession insertSession(Session core) {
        ApmSession session = new ApmSession(String.valueOf(++lastId), core.getDeviceModel(), core.getOs(),
                core.getAppVersion(), core.getUuid(), 0, core.getStartTimestampMicros(), core.getStartNanoTime(),
                core.getVersion(), -1, 0);
        sessions.put(session.getId(), session);
        return session;
    }

    /** The session stored just before the given one, if any. */
    @Nullable
    public synchronized ApmSession getPreviousSession(String sessionId) {
        ApmSession previous = null;
        for (ApmSession s : sessions.values()) {
            if (s.getId().equals(sessionId)) return previous;
            previous = s;
        }
        return null;
    }

    public synchronized void saveSession(ApmSession session) {
        sessions.put(session.getId(), session);
    }

    /** How many of the oldest sessions lie beyond the limit. */
    public synchronized int countSessionsToDelete(int limit) {
        return Math.max(0, sessions.size() - limit);
    }

    public synchronized void deleteOldSessions(int capacity) {
        Iterator<String> it = sessions.keySet().iterator();
        for (int extra = sessions.size() - capacity; extra > 0 && it.hasNext(); extra--) {
            it.next();
            it.remove();
        }
    }

    public synchronized void deleteSessions(List sessionIds) {
        sessions.keySet().removeAll(sessionIds);
    }

    public synchronized void updateSessionsState(List sessionIds, int state) {
        for (Object id : sessionIds) {
            ApmSession s = sessions.get(id);
            if (s != null) s.setSyncStatus(state);
        }
    }

    @Nullable
    public synchronized ApmSession getSessionById(String sessionId) {
        return sessions.get(sessionId);
    }

    public synchronized List getSessionsByIds(List sessionIds) {
        List<ApmSession> result = new ArrayList<>();
        for (Object id : sessionIds) if (sessions.containsKey(id)) result.add(sessions.get(id));
        return result;
    }

    public synchronized List getAllSessions() {
        return new ArrayList<>(sessions.values());
    }
}
