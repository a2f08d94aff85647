// Stand-ins for Instabug's process-exit info: the platform's ApplicationExitInfo records, read oldest first.
package com.instabug.commons

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.InputStream

/** One past exit of the app's process. */
data class ExitInfo(
    val timestamp: Long,
    val reason: Int,
    val importance: Int,
    val traceStream: () -> InputStream?
)

fun ExitInfo.isAnr(): Boolean = reason == ApplicationExitInfo.REASON_ANR

fun ExitInfo.isForeground(): Boolean =
    importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

/** Hands the exit's trace to the matcher; no trace never matches. */
fun ExitInfo.matchesTrace(matcher: (InputStream) -> Boolean): Boolean =
    traceStream()?.use(matcher) ?: false

/** Where the app's historical exit records come from. */
interface PlatformInfo {
    fun exitInfos(ctx: Context): List<ApplicationExitInfo>
}

@RequiresApi(Build.VERSION_CODES.R)
class DefaultPlatformInfo : PlatformInfo {
    override fun exitInfos(ctx: Context): List<ApplicationExitInfo> =
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .getHistoricalProcessExitReasons(ctx.packageName, 0, 0)
}

@RequiresApi(Build.VERSION_CODES.R)
class ExitInfoExtractor(private val platformInfo: PlatformInfo) {

    class Extraction(val infoList: List<ExitInfo>)

    /** The exits since [sinceMillis], oldest first. */
    fun extract(ctx: Context, sinceMillis: Long): Extraction = Extraction(
        platformInfo.exitInfos(ctx)
            .filter { it.timestamp >= sinceMillis }
            .sortedBy { it.timestamp }
            .map { info -> ExitInfo(info.timestamp, info.reason, info.importance) { info.traceInputStream } }
    )
}
