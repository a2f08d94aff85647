// Stand-in for Instabug's calibration diagnostics event: an incident type and what happened to it.
package com.instabug.commons.diagnostics.event;

import kotlin.jvm.functions.Function0;

public class CalibrationDiagnosticEvent {

    public interface IncidentType {
        String getDiagnosticsName();

        /** Whether events of this type are to be reported now. */
        Function0 getReportingPredicate();
    }

    private final IncidentType incidentType;
    private final String action;

    public CalibrationDiagnosticEvent(IncidentType incidentType, String action) {
        this.incidentType = incidentType;
        this.action = action;
    }

    public IncidentType getIncidentType() {
        return incidentType;
    }

    /** For example "termination-captured". */
    public String getKey() {
        return incidentType.getDiagnosticsName() + "-" + action;
    }
}
