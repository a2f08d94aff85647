// Stand-in for the terminations' reporting predicate singleton: termination calibration events are reported while the SDK is enabled.
package com.instabug.terminations.diagnostics;

import com.instabug.library.Instabug;

import kotlin.jvm.functions.Function0;

final class TerminationReportingPredicate implements Function0<Boolean> {

    static final TerminationReportingPredicate INSTANCE = new TerminationReportingPredicate();

    @Override
    public Boolean invoke() {
        return Instabug.isEnabled();
    }
}
