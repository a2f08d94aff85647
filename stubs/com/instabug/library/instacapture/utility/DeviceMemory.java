// Stand-in for Instabug's memory helper: the heap still free for bitmap allocation.
package com.instabug.library.instacapture.utility;

import android.content.Context;

public final class DeviceMemory {

    private DeviceMemory() {
    }

    public static long getFreeMemory(Context context) {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
}
