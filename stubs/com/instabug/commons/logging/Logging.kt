// Stand-ins for Instabug's commons logging helpers.
package com.instabug.commons.logging

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger

fun logVerbose(message: String) = InstabugSDKLogger.d("IBG-CR", message)

fun logWarning(message: String) = InstabugSDKLogger.w("IBG-CR", message)

/** The value, or [default] after logging (and, if asked, reporting) the failure. */
fun <T> Result<T>.getOrLogError(default: T, message: String, report: Boolean = true): T =
    getOrElse { error ->
        InstabugSDKLogger.e("IBG-CR", message, error)
        if (report) IBGDiagnostics.reportNonFatal(error, message)
        default
    }

/** Logs a failure and hands the result on. */
fun <T> Result<T>.runOrLog(message: String): Result<T> =
    onFailure { error -> InstabugSDKLogger.e("IBG-CR", message, error) }
