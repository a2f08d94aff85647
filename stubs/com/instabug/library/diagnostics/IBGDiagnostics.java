// Stand-in for Instabug's SDK diagnostics: non-fatals are logged; calibration events are counted when their incident type reports.
package com.instabug.library.diagnostics;

import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent;
import com.instabug.library.util.InstabugSDKLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IBGDiagnostics {

    private static final Map<String, Integer> events = new ConcurrentHashMap<>();

    private IBGDiagnostics() {
    }

    public static void reportNonFatal(Throwable error, String message) {
        InstabugSDKLogger.e("IBG-Diagnostics", message, error);
    }

    public static void logEvent(CalibrationDiagnosticEvent event) {
        if ((Boolean) event.getIncidentType().getReportingPredicate().invoke()) {
            events.merge(event.getKey(), 1, Integer::sum);
        }
    }

    public static int getEventCount(String key) {
        return events.getOrDefault(key, 0);
    }
}
