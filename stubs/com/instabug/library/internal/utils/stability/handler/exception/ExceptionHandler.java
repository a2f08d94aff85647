// Stand-in for Instabug's exception handler: runs an executable and contains (logs and reports) whatever it throws.
package com.instabug.library.internal.utils.stability.handler.exception;

import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.internal.utils.stability.execution.Executable;

public class ExceptionHandler {

    public void execute(Executable executable) {
        try {
            executable.execute();
        } catch (Exception | OutOfMemoryError e) {
            IBGDiagnostics.reportNonFatal(e, "Error while executing " + executable);
        }
    }
}
