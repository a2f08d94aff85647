// Stand-in for Instabug's APM logger: writes to logcat.
package com.instabug.apm.logger.internal;

import android.util.Log;

public class ApmLogger {

    public void debug(String message) {
        Log.d("IBG-APM", message);
    }

    public void error(String message) {
        Log.e("IBG-APM", message);
    }
}
