/*
 * Logs one CalibrationDiagnosticEvent built from a TerminationIncidentType and the action
 * "captured", and expects IBGDiagnostics' count under "termination-captured" to rise by exactly
 * one. The count is read first, so events logged earlier in the process don't affect the result.
 */
package com.instabug.terminations.diagnostics;

import static org.junit.Assert.assertEquals;

import com.instabug.IbgTestSdk;
import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent;
import com.instabug.library.diagnostics.IBGDiagnostics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A termination calibration event reported under the termination incident type. */
@RunWith(RobolectricTestRunner.class)
public class TerminationIncidentTypeTest {

    @Test
    public void terminationIncidentTypeReported() {
        IbgTestSdk.start();
        int before = IBGDiagnostics.getEventCount("termination-captured");
        IBGDiagnostics.logEvent(new CalibrationDiagnosticEvent(new TerminationIncidentType(), "captured"));
        assertEquals(before + 1, IBGDiagnostics.getEventCount("termination-captured"));
    }
}
