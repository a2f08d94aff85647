/*
 * Exercises the main screen's SOS flow, its assist phone button and its handling of a refused
 * session, against a test backend with a user logged in before each test. knownPosition writes a
 * last position that the alert is expected to carry, and idleFor advances the main looper's clock
 * so countdowns and retries run. alert reads an alert back from the backend by its code, and
 * startedAlertService skips started services until it finds the alert service's intent. The tests
 * follow an alert from the SOS tap to its end on the device and on the server.
 */
package com.ralrador.ralrador

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.fcm.WSFirebaseMessagingService
import com.revenuecat.purchases.Purchases
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var user: JSONObject

    @Before
    fun up() {
        TestBackend.start()
        user = TestBackend.logIn()
    }

    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun knownPosition() {
        DM.setDoublePref(app, "last_pos_lat", 48.8566)
        DM.setDoublePref(app, "last_pos_lng", 2.3522)
    }

    /**
     * Moving the paused main looper's clock runs every task due within that span, so timed
     * countdowns pass without real waiting.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The alert as the backend holds it. */
    private fun alert(code: String) = TestBackend.call("GET", "user/alert/$code").second.getJSONObject("data")

    private fun startedAlertService(): Intent {
        var intent = shadowOf(app).nextStartedService
        // Services started ahead of the alert service are skipped. If none of them is the alert
        // service, the loop reaches a null intent and stops with an exception.
        while (intent.component?.className != SOSAlertService::class.java.name) intent = shadowOf(app).nextStartedService
        return intent
    }

    @Test
    fun sosCountdownSendsTheAlertAndStartsTheAlertService() {
        knownPosition()
        val main = openMain()
        main.binding.imageButtonSOS.performClick()
        // Eleven seconds are expected to outlast the SOS countdown, so the alert has been sent
        // before the checks.
        idleFor(11)
        TestBackend.waitFor { DM.getAlertCode(app) != null }
        val code = DM.getAlertCode(app)!!
        assertEquals(code, startedAlertService().getStringExtra("code"))
        assertTrue(alert(code).getBoolean("active"))
        // The latitude the server holds must match the one written by knownPosition to within
        // 0.001 degrees.
        assertEquals(48.8566, alert(code).getDouble("latitude"), 0.001)
        assertEquals(View.VISIBLE, main.binding.btnStopAlert.visibility)
    }

    @Test
    fun sosWithoutAPositionIsRetriedUntilItGoesThrough() {
        val main = openMain()
        main.binding.imageButtonSOS.performClick()
        // With no position stored, the countdown ends in the waiting-for-location toast and no
        // alert code is kept.
        idleFor(11)
        assertEquals(app.getString(R.string.waiting_location), ShadowToast.getTextOfLatestToast())
        assertNull(DM.getAlertCode(app))
        // A fix arrives before the next try, which comes 20 s later.
        knownPosition()
        // 21 s covers the 20 s retry gap named above, with one second to spare.
        idleFor(21)
        TestBackend.waitFor { DM.getAlertCode(app) != null }
        assertTrue(alert(DM.getAlertCode(app)!!).getBoolean("active"))
    }

    @Test
    fun stopButtonEndsTheAlertHereAndOnTheServer() {
        knownPosition()
        val main = openMain()
        // Sends the alert directly, without the countdown, with ResumeStateListener as the
        // listener.
        main.sendSOS(null, ResumeStateListener)
        TestBackend.waitFor { DM.getAlertCode(app) != null }
        val code = DM.getAlertCode(app)!!
        val alertIntent = startedAlertService()
        // A push notification shown before the alert's own keeps its tap: it does not stop the alert.
        FirebaseMessaging.deliver(app, RemoteMessage(Bundle().apply { putString("type", "emergency_contact"); putString("name", "Kim") }))
        // The messaging service is created from the intent the delivery started and given one
        // start command. The notification then read under id 102 is the one it is expected to
        // post.
        Robolectric.buildService(WSFirebaseMessagingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val service = Robolectric.buildService(SOSAlertService::class.java, alertIntent).create().startCommand(0, 1).get()
        val contact = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(102)
        // The contact notification's tap intent must not carry cancel_sos, so tapping it leaves
        // the alert running.
        assertFalse(shadowOf(contact.contentIntent).savedIntent.hasExtra("cancel_sos"))

        main.binding.btnStopAlert.performClick()
        val stop = shadowOf(app).nextStartedService
        assertTrue(stop.getBooleanExtra(SOSAlertService.STOP, false))
        // The stop intent goes to the same service instance as start id 2, after start id 1 began
        // the alert.
        service.onStartCommand(stop, 0, 2)
        TestBackend.waitFor { !alert(code).getBoolean("active") }
        assertNull(DM.getAlertCode(app))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(View.GONE, main.binding.btnStopAlert.visibility)
    }

    @Test
    fun billingLearnsTheUserAndTheAssistLineOpensWithItsNumber() {
        // Idling first lets the pending billing set-up for the user logged in by up finish. The
        // second logIn below is then the one billing must pick up.
        shadowOf(Looper.getMainLooper()).idle() // billing is set up for the user then logged in
        val next = TestBackend.logIn()
        val main = openMain()
        assertEquals(next.getInt("user_id").toString(), Purchases.sharedInstance.appUserID)
        main.binding.imageButtonPhone.performClick()
        val assist = shadowOf(app).nextStartedActivity
        // Pairs let a single assertion compare both the target activity and the number extra.
        assertEquals(AssistActivity::class.java.name to "+15555550100", assist.component?.className to assist.getStringExtra("number"))
    }

    @Test
    fun aRefusedSessionLeadsBackToLogIn() {
        // Copies the user JSON and swaps in a token the backend refuses, leaving the user field
        // itself unchanged.
        DM.saveUserData(JSONObject(user.toString()).put("access_token", "expired"), app)
        val main = openMain()
        TestBackend.waitFor { main.isFinishing }
        assertFalse(DM.isLoggedIn(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
