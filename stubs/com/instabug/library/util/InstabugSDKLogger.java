// Stand-in for Instabug's SDK logger: writes to logcat.
package com.instabug.library.util;

import android.util.Log;

public final class InstabugSDKLogger {

    private InstabugSDKLogger() {
    }

    /**
     * Each call goes straight to logcat, whatever debug log level is set, unlike Instabug, whose
     * logger honours Instabug.setSdkDebugLogsLevel.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
