/*
 * Runs a single long test that starts the backend and the launcher screen, then feeds a series of
 * Instabug components with input built here and prints what each returns. An APM session opened on
 * the running core session is the shared state: the launch, the two timed blocks and the network
 * logs are all recorded under its id, and it is ended last. Before any result is read, settle()
 * and idleUntil() let work posted to the SDK's IO pool and to the main looper finish, and each
 * step calls them after every action that queues work.
 */
package com.ralrador.ralrador

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.instabug.anr.cache.AnrInternal
import com.instabug.apm.cache.model.AppLaunchModel
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.applaunch.AppLaunchHandlerImpl
import com.instabug.apm.handler.executiontraces.ExecutionTraceHandlerImpl
import com.instabug.apm.handler.networklog.NetworkLogHandlerImpl
import com.instabug.bganr.BgAnrCacheDirectory
import com.instabug.bganr.BgAnrPlugin
import com.instabug.bganr.BgAnrServiceLocator
import com.instabug.commons.diagnostics.event.CalibrationDiagnosticEvent
import com.instabug.featuresrequest.models.FeatureRequestUser
import com.instabug.featuresrequest.network.service.FeatureRequestService
import com.instabug.featuresrequest.ui.FeaturesRequestActivity
import com.instabug.featuresrequest.ui.base.FeaturesListModel
import com.instabug.featuresrequest.ui.base.featureslist.BaseFeaturesListPresenter
import com.instabug.featuresrequest.ui.base.featureslist.FeaturesListView
import com.instabug.featuresrequest.ui.featuredetails.FeatureDetailsFragment
import com.instabug.featuresrequest.ui.newfeature.NewFeatureFragment
import com.instabug.featuresrequest.ui.newfeature.NewFeaturePresenter
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.instacapture.screenshot.pixelcopy.PixelCopyCapture
import com.instabug.library.internal.dataretention.DataRetention
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.logging.disklogs.DiskLogFiles
import com.instabug.library.util.threading.PoolProvider
import com.instabug.terminations.cache.TerminationCache
import com.instabug.terminations.diagnostics.TerminationIncidentType
import com.instabug.terminations.model.Termination
import com.ralrador.backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The Instabug example: the app boots as [Start] boots it (the backend stand-in, the manifest's Application with
 * its Instabug start, the launcher activity), then this class does the part of the Instabug SDK, which is not
 * here, for each bundled piece under com/instabug, on input it makes, and prints what each piece computed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InstabugExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds, 86,400,000, used to age database rows and log files.
     */
    private val day = TimeUnit.DAYS.toMillis(1)

    @Test
    fun example() {
        // The backend listens on the port of the server_url string, so the app's requests reach
        // it.
        Backend.start(Uri.parse(app.getString(R.string.server_url)).port)
        // APM: a session on the core session the app's Instabug start opened; the launch when the first activity resumes
        val sessions = ServiceLocator.getSessionHandler()
        // The APM session reuses the running core session, which must already exist, because !!
        // throws if there is none.
        sessions.startSession(InstabugCore.getRunningSession()!!)
        // Waiting on an empty task submitted to the session executor lets the session start queued
        // there run before currentSession is read.
        ServiceLocator.getSessionExecutor().submit {}.get()
        val apm = sessions.currentSession!!.id
        // launchStart is taken before the callbacks are registered and Start().launch() runs, so
        // the measured time covers the whole activity start-up.
        val launchStart = System.currentTimeMillis()
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                val millis = System.currentTimeMillis() - launchStart
                // AppLaunchModel gets the duration in microseconds, so a resume 120 ms after
                // launchStart is recorded as 120000.
                AppLaunchHandlerImpl().addLaunch(apm, AppLaunchModel("cold", launchStart, millis * 1000))
                println("APM launch: cold, $millis ms to ${activity.javaClass.simpleName} resumed")
                // Unregistering inside the callback keeps later resumes, such as the feature
                // request activity built below, from adding more launches.
                app.unregisterActivityLifecycleCallbacks(this)
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        val screen = Start().launch()
        // The handler's launch list and the count in the session stats cache are printed side by
        // side so the two can be compared.
        println("APM launches in session: ${AppLaunchHandlerImpl().getLaunches(apm)!!.size}, counted ${ServiceLocator.getSessionStatsCache().getLaunchCount(apm)}")

        trace(apm, "screenshot") {
            var shot: Any? = null
            // Either the bitmap or the error is stored in shot, so the wait below ends whichever
            // way the capture goes.
            PixelCopyCapture.capture(screen, null).subscribe({ shot = it }, { shot = it })
            idleUntil { shot != null }
            // Prints the size for a bitmap and the error's string otherwise.
            println("Screenshot of ${screen.javaClass.simpleName}: ${(shot as? Bitmap)?.run { "${width}x$height bitmap" } ?: shot}")
        }
        trace(apm, "feature requests") { featureRequests() }
        bgAnr()
        database()
        terminations()
        diskLogs()

        // Reads back the traces written by trace(), each named with its elapsed milliseconds.
        val traces = ExecutionTraceHandlerImpl().getExecutionTraces(apm)
        println("APM execution traces read back: $traces")
        val limit = ServiceLocator.getApmConfig().networkLogsLimit
        // Five more logs than the configured limit are stored so that trimming has something to
        // drop; with a limit of 100, 105 go in.
        repeat(limit + 5) { ServiceLocator.getNetworkLogStore().insert(apm, "GET /tips/$it") }
        val logs = NetworkLogHandlerImpl()
        logs.flushLogs()
        logs.trimLogs()
        // The logs are read twice, once for the size and once for the first entry kept, which
        // shows which end the trim removed.
        println("APM network logs: ${limit + 5} added, ${logs.getNetworkLogs(apm)!!.size} kept (limit $limit), oldest kept ${logs.getNetworkLogs(apm)!![0]}")
        // endSession receives 0 as the termination code printed below, and the empty task again
        // waits for the end to be processed before getSessionById.
        sessions.endSession(0)
        ServiceLocator.getSessionExecutor().submit {}.get()
        val ended = sessions.getSessionById(apm)!!
        // durationMicros divided by 1000 gives milliseconds, so 2,500,000 becomes 2500.
        println("APM session $apm of core session ${ended.uuid}: ended (reason ${ended.terminationCode}) after ${ended.durationMicros / 1000} ms")
    }

    private fun featureRequests() {
        val service = FeatureRequestService.getInstance()
        var newest: FeatureRequestUser? = null
        // The callback keeps only the last successful result, so after the loop newest is the last
        // request stored. Errors are ignored, and newest!! throws if no request succeeded.
        val stored = object : FeatureRequestService.Callback {
            override fun onSuccess(result: Any?) { newest = result as FeatureRequestUser }
            override fun onError(error: Throwable?) {}
        }
        // Twelve requests give the list something to page through; whether there is more than one
        // page is printed below.
        for (i in 1..12) service.addFeatureRequest(FeatureRequestUser("Ann", "ann@example.com", null).apply { title = "Feature $i" }, stored)
        service.addComment(newest!!.id, "Bob", "Yes please")
        // The feature request activity supplies the fragment container and the back stack that
        // ListScreen and the form use.
        val activity = Robolectric.buildActivity(FeaturesRequestActivity::class.java).setup().get()
        val list = ListScreen()
        // commitNow attaches ListScreen at once, so the presenter created next calls back into a
        // fragment that is already attached.
        activity.supportFragmentManager.beginTransaction().add(R.id.instabug_fragment_container, list).commitNow()
        val model = FeaturesListModel()
        val presenter = object : BaseFeaturesListPresenter(list, model, true) {}
        // Any loading the presenter queued on creation is finished before itemCount is read.
        settle()
        println("Feature list: page 1 shows ${presenter.itemCount} (more pages: ${presenter.hasMorePages()})")
        presenter.loadMore()
        settle()
        println("Feature list: ${presenter.itemCount} after loading more (more pages: ${presenter.hasMorePages()})")
        // refresh() reloads the list and settles, so model positions follow the server's order
        // after each change.
        fun refresh() = presenter.refreshList().also { settle() }
        // The first item is voted on and the list refreshed, so the printed vote count is the one
        // read back after the vote.
        presenter.onVoteUp(model.getFeatureAt(0))
        settle()
        refresh()
        println("Feature list: '${model.getFeatureAt(0).title}' voted, ${model.getFeatureAt(0).voteCount} vote")

        // showFeatureAt makes the presenter call ListScreen.showFeature, which adds the details
        // fragment onto the back stack.
        presenter.showFeatureAt(0)
        settle()
        println("Feature details:")
        Start().printTexts((shown(activity) as FeatureDetailsFragment).requireView())
        activity.showFeatures()

        presenter.onAddClicked()
        settle()
        // shown() returns the fragment currently in the container, and the cast throws if that is
        // not the form.
        var form = shown(activity) as NewFeatureFragment
        form.type(R.id.input_title to "Share my route", R.id.input_description to "Send it to my contacts", R.id.input_name to "Ann", R.id.input_email to "ann@example.com")
        // The toolbar's first action is the submit control a user presses, and the toast it leads
        // to is printed.
        form.submitButton().performClick()
        settle()
        refresh()
        println("New feature: '${model.getFeatureAt(0).title}' submitted through the form, toast '${ShadowToast.getTextOfLatestToast()}'")

        presenter.onAddClicked()
        settle()
        form = shown(activity) as NewFeatureFragment
        // The title is only spaces, and the description and name are left empty; the submit
        // button's enabled state is read before anything is submitted.
        form.type(R.id.input_title to "   ", R.id.input_email to "ann@example.com")
        val enabled = form.submitButton().isEnabled
        (form.presenter as NewFeaturePresenter).onSubmitClicked()
        settle()
        refresh()
        // Comparing the newest title with the one submitted through the form shows whether the
        // blank title was rejected.
        println("Empty title: submit enabled $enabled, title error '${form.requireView().findViewById<TextInputLayout>(R.id.input_layout_title).error}', " +
                "newest feature still '${model.getFeatureAt(0).title}'")
    }

    private fun bgAnr() {
        // A previous session's folder as the SDK leaves it (start-time file, baseline trace), and Android's exit record
        val dir = File(app.filesDir, "instabug/crashes/previous-session").apply { mkdirs() }
        // The previous session started a minute ago, and the exit record below is timed 30 seconds
        // later, inside that session.
        val start = System.currentTimeMillis() - 60_000
        // The start time is carried only by the file name, the millis followed by "-sst", and the
        // file itself is empty.
        File(dir, "$start-sst").createNewFile()
        // The returned value is discarded, because only the call's effect on dir matters here.
        BgAnrCacheDirectory.getBaselineTraceFile(dir)
        // A thread dump in ANR trace form with two threads, main blocked in MainActivity.onCreate
        // and a waiting worker, matching the 2 in its DALVIK THREADS header.
        val trace = "----- pid 4242 at 2024-05-01 10:00:00.000 -----\nCmd line: ${app.packageName}\nABI: 'arm64'\n\nDALVIK THREADS (2):\n" +
                "\"main\" prio=5 tid=1 Blocked\n  | group=\"main\" sCount=1\n  at com.ralrador.ralrador.MainActivity.onCreate(MainActivity.kt:10)\n\n" +
                "\"worker\" daemon prio=5 tid=7 Waiting\n  at java.lang.Object.wait(Native Method)\n\n----- end 4242 -----\n"
        // The exit record is an ANR of a process with cached importance, with the dump above as
        // its trace stream.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setReason(ApplicationExitInfo.REASON_ANR).setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
            .setTimestamp(start + 30_000).setTraceInputStream(trace.byteInputStream()).build())

        val plugin = BgAnrPlugin()
        plugin.onContextReady(app)
        // The fetched features JSON sets crashes.bg_anr to true before onFeatureStart and
        // onContextAvailable are called, and the enabled flag is printed below.
        plugin.onSdkCoreEvent(IBGSdkCoreEvent.FeaturesFetched("{\"crashes\":{\"bg_anr\":true}}"))
        plugin.onFeatureStart()
        plugin.onContextAvailable(app)
        settle()
        // single() picks the incident whose session id is the folder's name, and it throws if
        // there is none or more than one.
        val anr = AnrInternal.getStored().single { it.sessionId == dir.name }
        val main = anr.mainThreadData
        println("BG-ANR: enabled ${BgAnrServiceLocator.featureAvailability.isEnabled}; incident of session ${anr.sessionId}: " +
                "${anr.threadsData.length()} threads, main thread '${main.getJSONObject("thread").getString("threadName")}' " +
                "at ${main.getJSONObject("error").getString("location")}")
    }

    private fun database() {
        val db = DatabaseManager.getInstance().openDatabase()
        // With type = table on sqlite_master, values() lists every table name, sorted by name.
        println("Database: tables ${db.values("sqlite_master", "name", "type = ?", "table")}")
        // A query with no projection returns every column of network_logs, and use closes the
        // cursor afterwards.
        println("Database: network_logs columns ${db.query("network_logs", null, null, null, null, null, null).use { it.columnNames.toList() }}")
        val now = System.currentTimeMillis()
        // Each table gets one older and one newer row, 8 and 1 days old in network_logs and 31 and
        // 29 days old in user_attributes, and the printed leftovers show which ages the default
        // cleanup removes.
        for ((url, age) in listOf("/old" to 8, "/recent" to 1)) db.insert("network_logs", null, ContentValues().apply { put("url", url); put("date", now - age * day) })
        for ((key, age) in listOf("stale" to 31, "fresh" to 29)) db.insert("user_attributes", null, ContentValues().apply { put("key", key); put("time", now - age * day) })
        // settle() follows so that any work scheduleCleanup posted has run before the tables are
        // read again.
        DataRetention.createDefault().scheduleCleanup()
        settle()
        println("Retention: network_logs left ${db.values("network_logs", "url")}, user_attributes left ${db.values("user_attributes", "key")}")
        db.close()
    }

    private fun terminations() {
        // An in-memory TerminationCache over a list. The a() overloads remove a termination or
        // test whether it is in the list, returning 1 or 0, and b() empties the list.
        val cache = object : TerminationCache {
            val stored = mutableListOf<Termination>()
            override fun insert(context: Context, termination: Termination) { stored += termination }
            override fun retrieve(context: Context): List<Any?> = stored.toList()
            override fun a(context: Context, termination: Termination) = if (stored.remove(termination)) 1 else 0
            override fun a(termination: Termination) = if (termination in stored) 1 else 0
            override fun b(context: Context) = stored.clear()
        }
        // Two rounds, each caching one termination and logging one calibration event, and the
        // print compares the cache size of 2 with the count IBGDiagnostics keeps under
        // "termination-captured".
        repeat(2) {
            cache.insert(app, Termination())
            IBGDiagnostics.logEvent(CalibrationDiagnosticEvent(TerminationIncidentType(), "captured"))
        }
        println("Terminations: ${cache.retrieve(app).size} cached, ${IBGDiagnostics.getEventCount("termination-captured")} 'termination-captured' events counted")
    }

    private fun diskLogs() {
        // Android's date checks read the emulated clock: set it to the real time the log names use
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()))
        val dir = File(app.filesDir, "instabug/logs").apply { mkdirs() }
        // A 15,000-byte file named and dated two days back gives an older log than today's.
        val old = File(dir, "${System.currentTimeMillis() - 2 * day}.txt").apply { writeBytes(ByteArray(15_000)); setLastModified(System.currentTimeMillis() - 2 * day) }
        val today = DiskLogFiles.getOrCreateTodayLog(dir)!!
        // Today's log gets 6,000 bytes, so with the old file the folder holds 21,000 bytes when
        // the size check runs.
        today.writeBytes(ByteArray(6_000))
        // getOrCreateTodayLog is called twice, and an equal result shows the second call found
        // today's log instead of making another.
        println("Disk logs: today's ${today.name} created, found again: ${DiskLogFiles.getOrCreateTodayLog(dir) == today}, size exceeded: ${DiskLogFiles.isLogSizeExceeded(dir)}")
        // deleteOldestLog gets the folder with both files, and the print shows whether the
        // two-day-old one survived.
        DiskLogFiles.deleteOldestLog(dir)
        println("Disk logs: after trimming, ${old.name} kept: ${old.exists()}; left ${dir.list()!!.toList()}")
    }

    /** The plainest list screen: what the SDK's features list fragment does for the presenter, opening details and the form. */
    class ListScreen : Fragment(), FeaturesListView {
        override fun getViewContext(): Any = this
        /**
         * Both screens are added on top of the list in the same container; the details go on the
         * back stack so Back returns to the list.
         */
        override fun showFeature(feature: FeatureRequestUser) = open(FeatureDetailsFragment.newInstance(feature) {}, true)
        override fun openAddFeature() = open(NewFeatureFragment(), false) // the form removes itself
        private fun open(screen: Fragment, back: Boolean) {
            parentFragmentManager.beginTransaction().add(R.id.instabug_fragment_container, screen).apply { if (back) addToBackStack(null) }.commit()
        }
        /**
         * isForceRefresh is true and every display callback is empty, so the test reads only the
         * presenter and model state.
         */
        override fun isForceRefresh() = true
        override fun setLoadingVisible(visible: Boolean) {}
        override fun resetItems() {}
        override fun clearItems() {}
        override fun showEmptyView() {}
        override fun showListView() {}
        override fun showNoFeatures() {}
        override fun showCachedFeatures() {}
        override fun showRefreshing() {}
        override fun showLoadMore() {}
        override fun hideLoadMore() {}
        override fun showLoadMoreFailed() {}
        override fun showErrorMessage(message: Int) {}
        override fun notifyDataChanged() {}
    }

    /**
     * Returns the fragment currently in the container, which is the last one added.
     */
    private fun shown(activity: FeaturesRequestActivity) = activity.supportFragmentManager.findFragmentById(R.id.instabug_fragment_container)

    /**
     * Sets each field's text by id, and every id must name a TextView in the fragment's view.
     */
    private fun Fragment.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> requireView().findViewById<TextView>(id).text = text }

    /**
     * The form's submit control is taken as the first child of the toolbar actions group.
     */
    private fun Fragment.submitButton() = requireView().findViewById<ViewGroup>(R.id.ib_fr_toolbar_actions).getChildAt(0)

    /**
     * Reads one column sorted by itself, with args filling the ? placeholders of where, and moves
     * the cursor once per row.
     */
    private fun SQLiteDatabaseWrapper.values(table: String, column: String, where: String? = null, vararg args: String) =
        query(table, arrayOf(column), where, args, null, null, column).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /** Records how long [block] took as an execution trace of the APM session. */
    private fun trace(session: String, name: String, block: () -> Unit) {
        val start = System.nanoTime()
        block()
        // The elapsed nanoseconds divided by 1,000,000 give whole milliseconds, so 1,250,000,000
        // becomes 1250, which is stored inside the trace name.
        ServiceLocator.getExecutionTraceStore().insert(session, "$name: ${(System.nanoTime() - start) / 1_000_000} ms")
    }

    /** Runs what was posted to the SDK's IO thread and the main looper until both are idle. */
    private fun settle() = repeat(3) {
        // Three rounds, so that work queued by the previous round's work also gets its turn. Each
        // round posts a countdown to the IO pool and idles the main looper until it has run.
        val done = CountDownLatch(1)
        PoolProvider.postIOTask(done::countDown)
        idleUntil { done.count == 0L }
    }

    private fun idleUntil(done: () -> Boolean) {
        // After 5000 ms the loop stops even if done() is still false. Nothing is thrown, so the
        // caller goes on with whatever state exists, which is how a capture that never answered
        // prints as null.
        val end = System.currentTimeMillis() + 5000
        do {
            // Each pass runs everything posted to the main looper, then sleeps 10 ms so background
            // threads can post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (!done() && System.currentTimeMillis() < end)
    }
}
