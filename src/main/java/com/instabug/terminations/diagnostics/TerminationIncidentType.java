package com.instabug.terminations.diagnostics;

import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent;

import kotlin.jvm.functions.Function0;

/**
 * Incident type for terminations in calibration diagnostics; its name and reporting predicate are
 * fixed and returned as they are.
 */
public final class TerminationIncidentType implements CalibrationDiagnosticEvent.IncidentType {

    /**
     * This is the name the calibration diagnostics report for this incident type.
     */
    private final String diagnosticsName = "termination";

    /**
     * Every instance shares the predicate held in TerminationReportingPredicate.INSTANCE rather than
     * building a new one.
     */
    private final Function0 reportingPredicate = TerminationReportingPredicate.INSTANCE;

    @Override
    public String getDiagnosticsName() {
        return diagnosticsName;
    }

    @Override
    public Function0 getReportingPredicate() {
        return reportingPredicate;
    }
}
