// Stand-in for Instabug's APM experiments handler: keeps the ids of the ended sessions whose experiments are to be sent.
package com.instabug.apm.handler.experiment;

import java.util.ArrayList;
import java.util.List;

public class ExperimentHandler {

    private final List<String> endedSessions = new ArrayList<>();

    public synchronized void onSessionEnded(String sessionId) {
        endedSessions.add(sessionId);
    }
}
