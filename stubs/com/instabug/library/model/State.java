// Stand-in for Instabug's state snapshot (the app state saved with a session), serialized into the session's folder.
package com.instabug.library.model;

import java.io.Serializable;

public class State implements Serializable {

    private final String sessionId;

    public State(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
