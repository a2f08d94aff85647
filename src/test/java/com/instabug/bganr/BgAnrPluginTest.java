/*
 * Simulates a relaunch after the app died of an ANR. A test builds the previous session's folder
 * under the crashes directory, registers an ANR exit record with the shadow ActivityManager, then
 * walks the plugin through context, feature flags and start, and waits for the SDK's threads.
 * Afterwards the stored background ANR and the session links are inspected. The importance given
 * to the exit record decides whether the ANR counts as a background incident. A third test calls
 * the trace parser directly to check how thread and frame limits apply.
 */
package com.instabug.bganr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.instabug.IbgTestSdk;
import com.instabug.anr.cache.AnrInternal;
import com.instabug.anr.model.BgAnr;
import com.instabug.commons.di.CommonsLocator;
import com.instabug.commons.models.Incident;
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;

import kotlin.Pair;

/** Background ANRs of a previous session, migrated when the SDK starts the plugin on the next launch. */
@RunWith(RobolectricTestRunner.class)
public class BgAnrPluginTest {

    /** An exit-info trace in the layout Android writes: header lines, the thread count, thread blocks, the end marker. */
    static final String TRACE = "\n----- pid 4242 at 2024-05-01 10:00:00.000 -----\nCmd line: com.ralrador.ralrador\n"
            + "Build fingerprint: 'test'\nABI: 'arm64'\n\nDALVIK THREADS (2):\n"
            + "\"main\" prio=5 tid=1 Blocked\n  | group=\"main\" sCount=1\n"
            + "  at com.ralrador.ralrador.MainActivity.onCreate(MainActivity.kt:10)\n"
            + "  at android.app.Activity.performCreate(Activity.java:8000)\n\n"
            + "\"worker\" daemon prio=5 tid=7 Waiting\n  | group=\"main\"\n  at java.lang.Object.wait(Native Method)\n\n"
            + "----- end 4242 -----\n";

    /**
     * The same application context is used for the folder, the shadowed ActivityManager and the
     * plugin, so all three see the same files and exit records.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        IbgTestSdk.start();
    }

    /** The folder the SDK left for a previous session: its start-time file and its baseline trace file. */
    private long previousSession(String id) throws Exception {
        // The folder name is the session id that the stored ANR and the session links are later
        // looked up by.
        File dir = new File(context.getFilesDir(), "instabug/crashes/" + id);
        // The session started a minute ago, and the tests place the ANR 30 s after the start,
        // which falls between the start and now.
        long start = System.currentTimeMillis() - 60_000;
        dir.mkdirs();
        new File(dir, start + "-sst").createNewFile();
        BgAnrCacheDirectory.BgAnrFiles.getBaselineTraceFile(dir);
        return start;
    }

    private void exitedWithAnr(long at, int importance) {
        // Importance is the one input the first two tests vary: cached for the background case,
        // foreground for the other.
        ApplicationExitInfo info = ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR)
                .setImportance(importance).setTimestamp(at).setTraceInputStream(new ByteArrayInputStream(TRACE.getBytes())).build();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(info);
    }

    private void launchPlugin() throws Exception {
        BgAnrPlugin plugin = new BgAnrPlugin();
        // The calls follow the plugin's start order: context ready, fetched features that enable
        // bg_anr, feature start, then context available. settle then runs the work queued on the
        // IO thread and the main looper.
        plugin.onContextReady(context);
        plugin.onSdkCoreEvent(new IBGSdkCoreEvent.FeaturesFetched("{\"crashes\":{\"bg_anr\":true}}"));
        plugin.onFeatureStart();
        plugin.onContextAvailable(context);
        IbgTestSdk.settle();
    }

    private BgAnr storedFor(String sessionId) {
        // Returns null when no stored ANR belongs to the session.
        for (BgAnr anr : AnrInternal.getStored()) if (anr.getSessionId().equals(sessionId)) return anr;
        return null;
    }

    @Test
    public void backgroundAnrTraceParsedAndMigratedIntoAnIncident() throws Exception {
        long start = previousSession("bg-session");
        exitedWithAnr(start + 30_000, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        launchPlugin();

        BgAnr anr = storedFor("bg-session");
        JSONObject main = anr.getMainThreadData();
        // From TRACE, the main thread is named main and its first frame gives MainActivity.kt:10.
        // The two thread blocks give two thread entries.
        assertEquals("main", main.getJSONObject("thread").getString("threadName"));
        assertEquals("MainActivity.kt:10", main.getJSONObject("error").getString("location"));
        assertEquals(2, anr.getThreadsData().length());
        assertEquals(1, anr.getProcessStatus());
        // The session is linked to the incident through the ANR's uuid and the BG_ANR type.
        assertTrue(CommonsLocator.getSessionLinker().getLinks("bg-session")
                .contains(new Pair<>(anr.getMetadata().getUuid(), Incident.Type.BG_ANR)));
    }

    @Test
    public void foregroundAnrIsNoBackgroundIncident() throws Exception {
        long start = previousSession("fg-session");
        exitedWithAnr(start + 30_000, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        launchPlugin();

        assertEquals(null, storedFor("fg-session"));
        // A foreground ANR leaves no stored ANR, only a BG_ANR link with a null id, and the
        // session folder is removed.
        assertTrue(CommonsLocator.getSessionLinker().getLinks("fg-session").contains(new Pair<>(null, Incident.Type.BG_ANR)));
        assertFalse(new File(context.getFilesDir(), "instabug/crashes/fg-session").exists());
    }

    @Test
    public void threadLimitsKeepTheCrashingThread() {
        // Four thread blocks: w1 and w2 are waiting with one frame each, gone is terminated with
        // no frames, and main has two frames.
        String trace = "\"w1\" prio=5 tid=2 Waiting\n  at a.A.a(A.java:1)\n\n"
                + "\"gone\" prio=5 tid=3 Terminated\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n  at b.B.b(B.java:1)\n  at b.B.c(B.java:2)\n\n"
                + "\"w2\" prio=5 tid=4 Waiting\n  at c.C.c(C.java:1)\n";
        // Parsed with a limit of two threads and one frame per thread.
        Pair<?, ?> dump = new TraceParser().parseTraceWithLimits(new ByteArrayInputStream(trace.getBytes()), "m", "e", 2, 1);
        JSONObject crash = (JSONObject) dump.getFirst();
        org.json.JSONArray threads = (org.json.JSONArray) dump.getSecond();

        // Only two of the three live threads fit. main is kept at index 1, and because one frame
        // is allowed, its second frame is counted as dropped.
        assertEquals(2, threads.length());
        assertEquals("main", threads.optJSONObject(1).optJSONObject("thread").optString("threadName"));
        assertEquals(1, threads.optJSONObject(1).optJSONObject("thread").optInt("droppedFrames"));
        // One live thread is dropped to fit the limit, and gone is counted as terminated rather
        // than kept.
        assertEquals(1, crash.optInt("droppedThreads"));
        assertEquals(1, crash.optInt("terminatedThreads"));
    }
}
