package com.instabug;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.util.threading.PoolProvider;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The SDK start the app makes (RalraDorApplication), and waiting for the SDK's threads. */
public final class IbgTestSdk {

    private IbgTestSdk() {
    }

    public static void start() {
        // No invocation events, so no gesture or shake opens the SDK's UI during tests.
        new Instabug.Builder(RuntimeEnvironment.getApplication(), "test-token")
                .setInvocationEvents(InstabugInvocationEvent.NONE).build();
    }

    /** Runs what was posted to the SDK's IO thread and the main looper until both are idle. */
    public static void settle() throws InterruptedException {
        // Work may bounce between the IO thread and the main looper, so several rounds are run.
        for (int i = 0; i < 5; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // The marker task counts down once the IO thread reaches it.
            PoolProvider.postIOTask(done::countDown);
            long deadline = System.currentTimeMillis() + 5000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
            } while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void drain(ExecutorService executor) throws Exception {
        // This returns once the executor has run an empty task. It throws TimeoutException after 5
        // s.
        executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
    }
}
