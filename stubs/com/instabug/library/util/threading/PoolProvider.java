// Stand-in for Instabug's thread pools: one ordered background IO thread, and the main looper.
package com.instabug.library.util.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PoolProvider {

    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "IBG-io");
        thread.setDaemon(true);
        return thread;
    });

    private PoolProvider() {
    }

    public static void postIOTask(Runnable task) {
        IO.execute(task);
    }

    /** Tasks of every key run one at a time in the order they were posted. */
    public static void postOrderedIOTask(String key, Runnable task) {
        IO.execute(task);
    }

    public static void postMainThreadTask(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
