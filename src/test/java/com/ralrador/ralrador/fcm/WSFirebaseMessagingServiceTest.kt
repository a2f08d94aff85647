/*
 * Runs one parameterized test for each message type, named by its case string. Most cases deliver
 * a data message with push, which builds WSFirebaseMessagingService from the service intent the
 * delivery left as the app's next started service and idles the main looper. The test then checks
 * the effect: the activity opened, the notification posted and the intent its tap starts, the
 * stored alert code, a scheduled stop alarm, a remote-config value, or, for new_token, the stored
 * token and the topic subscription. Delivery must come before runService, because the service is
 * built from that recorded intent.
 */
package com.ralrador.ralrador.fcm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.RalraDorApplication
import com.ralrador.ralrador.SOSAlertService
import com.ralrador.ralrador.TrackerActivity
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.tools.idleUntil
import com.ralrador.ralrador.tools.logIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Each message type the service handles, delivered through the Messaging stand-in; then a fallback and a new token. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class WSFirebaseMessagingServiceTest(private val case: String) {
    companion object {
        /**
         * JvmStatic gives the runner a static method; each case string becomes a one-element
         * argument array.
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun cases() = listOf("advisories", "health", "natural_disaster", "emergency", "emergency_off", "remote_config",
            "user_tracking", "sos", "emergency_contact", "call_request", "untyped", "new_token").map { arrayOf<Any>(it) }
    }

    private val app = RuntimeEnvironment.getApplication() as RalraDorApplication
    /**
     * A getter, so each use takes the shadow of the NotificationManager afresh.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Delivers a data message of this case's type and runs the service start it causes. */
    private fun push(vararg data: Pair<String, String>) {
        // A false result from delivery fails the case before any service runs.
        assertTrue(FirebaseMessaging.deliver(app, RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })))
        runService()
    }

    private fun runService() {
        // startCommand with flags 0 and start id 1 makes the service handle the message; idling
        // then runs the work it posted.
        Robolectric.buildService(WSFirebaseMessagingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun opened(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Gives the notification's text and the intent its tap would start; an id with no notification
     * fails the case.
     */
    private fun shown(id: Int): Pair<String?, Intent> =
        notifications.getNotification(id).let { it.extras.getString(Notification.EXTRA_TEXT) to shadowOf(it.contentIntent).savedIntent }

    @Test
    fun isHandled() {
        when (case) {
            "advisories", "health", "natural_disaster" -> {
                push("type" to case)
                val main = opened()
                assertEquals(MainActivity::class.java.name, main.component?.className)
                assertTrue(main.getBooleanExtra(case, false))
                if (case == "natural_disaster") { // the main screen opens on the advisories
                    logIn(app)
                    val screen = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
                    // The first info card's title must come to read the advisories string.
                    idleUntil { screen.binding.infoLayout.getChildAt(0)?.findViewById<TextView>(R.id.textViewTitle)?.text == app.getString(R.string.advisories) }
                }
            }
            "emergency" -> {
                logIn(app)
                // A last known position is stored before the push.
                DM.setDoublePref(app, "last_pos_lat", 48.85)
                DM.setDoublePref(app, "last_pos_lng", 2.35)
                push("type" to case)
                // The alert code is stored some time after the push, so the test waits for it.
                idleUntil { DM.getAlertCode(app) != null }
                // The sequence drains every started service; the last one must carry the stored
                // code, and none at all throws.
                val alert = generateSequence { shadowOf(app).nextStartedService }.last()
                assertEquals(DM.getAlertCode(app), alert.getStringExtra("code"))
            }
            "emergency_off" -> {
                // A stored code that emergency_off must clear.
                DM.saveAlertCode(app, "ABC")
                push("type" to case)
                assertNull(DM.getAlertCode(app))
                // The stop is scheduled as an alarm whose intent targets SOSAlertService with stop
                // set to true.
                val stop = shadowOf(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation).savedIntent
                assertEquals(SOSAlertService::class.java.name, stop.component?.className)
                assertTrue(stop.getBooleanExtra("stop", false))
            }
            "remote_config" -> {
                // A value published before the push is fetched by the service and read back as a
                // long.
                FirebaseRemoteConfig.publish("max_update_distance", "42")
                push("type" to case)
                assertEquals(42L, app.getLongRemoteConfig("max_update_distance"))
            }
            "user_tracking" -> {
                push("type" to case, "alert_code" to "ABC", "lat" to "48.85", "lng" to "2.35")
                val tracker = opened()
                assertEquals(TrackerActivity::class.java.name, tracker.component?.className)
                assertEquals(listOf("ABC", "48.85", "2.35"), listOf("code", "latitude", "longitude").map { tracker.getStringExtra(it) })
            }
            "sos" -> {
                push("type" to case, "alert_code" to "ABC", "name" to "Ana")
                // Notification id 101 is used for SOS and call alerts, 102 for emergency contacts
                // and 1 for untyped messages.
                val (text, tap) = shown(101)
                assertEquals("Ana has sent an SOS alert", text)
                assertEquals(TrackerActivity::class.java.name to "ABC", tap.component?.className to tap.getStringExtra("code"))
            }
            "emergency_contact" -> {
                push("type" to case, "name" to "Ana")
                assertEquals("Ana added you as an emergency contact" to MainActivity::class.java.name, shown(102).let { it.first to it.second.component?.className })
            }
            "call_request" -> {
                DM.saveAlertCode(app, "ABC")
                // The alert equals the stored own code, so the tap opens MainActivity with the
                // call extras.
                push("type" to case, "alert" to "ABC", "call_type" to "video", "name" to "Ana")
                val (text, tap) = shown(101)
                assertEquals("Ana is calling you for help", text)
                assertEquals(listOf(MainActivity::class.java.name, true, "video"),
                    listOf(tap.component?.className, tap.getBooleanExtra("sos_call", false), tap.getStringExtra("call_type")))
                // An emergency contact's notification has a pending intent of its own: one shared would take its extras.
                push("type" to "emergency_contact", "name" to "Rui")
                assertNotSame(notifications.getNotification(101).contentIntent, notifications.getNotification(102).contentIntent)
                push("type" to case, "alert" to "OTHER", "name" to "Ana") // another user's alert: their tracker
                // The same id 101 now holds the notification for the other alert.
                val tracker = shown(101).second
                // Only the NEW_TASK bit is compared; any other flags do not matter.
                assertEquals(listOf(TrackerActivity::class.java.name, "OTHER", Intent.FLAG_ACTIVITY_NEW_TASK),
                    listOf(tracker.component?.className, tracker.getStringExtra("code"), tracker.flags and Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            "untyped" -> {
                // The service has no branch for this type, so the notification body is shown under
                // id 1 and also passed as the Notification extra.
                push("type" to "weather", "gcm.notification.body" to "Storm tonight")
                val (text, tap) = shown(1)
                assertEquals("Storm tonight" to "Storm tonight", text to tap.getStringExtra("Notification"))
            }
            "new_token" -> {
                logIn(app)
                // The refresh leaves a service start that runService then runs with the new token.
                FirebaseMessaging.refreshToken(app)
                runService()
                assertEquals(FirebaseMessaging.getInstance().token.result, DM.getFcmToken(app))
                // The device update reply comes from the network, so the test waits for the
                // service's log line with status 200.
                idleUntil { ShadowLog.getLogsForTag("WSFbMessagingService").any { it.msg.startsWith("device update response 200") } }
                // Subscribed to the remote-config topic: its messages now reach the app.
                assertTrue(FirebaseMessaging.deliver(app, RemoteMessage(Bundle().apply { putString("from", "/topics/REMOTE_CONFIG") })))
            }
        }
    }
}
