/*
 * Tests calls and video under Robolectric against the backend that AlertFixture starts.
 * AlertFixture signs users in and creates their alerts; track opens TrackerActivity from a given
 * intent, and callRequest reads the first call request the backend recorded for an alert. The
 * tests cover an audio call from the tracker, the owner's call from MainActivity opened as a
 * call-request push opens it, and a video call with participants joining and leaving. They also
 * cover main-view swaps, a retry after a failed connect, an alert flagged for both call and video,
 * and the assist line gated by a subscription. The signed-in user at any point is the one saved
 * last.
 */
package com.ralrador.ralrador

import android.Manifest
import android.content.Intent
import android.hardware.Camera
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.ralrador.ralrador.AlertFixture.alert
import com.ralrador.ralrador.AlertFixture.alertOf
import com.ralrador.ralrador.AlertFixture.app
import com.ralrador.ralrador.AlertFixture.await
import com.ralrador.ralrador.AlertFixture.signIn
import com.ralrador.ralrador.api.DM
import com.revenuecat.purchases.Purchases
import com.twilio.video.VideoView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * A getter, so each use fetches AudioManager from the application again.
     */
    private val audio get() = app.getSystemService(AudioManager::class.java)

    /**
     * setClass adds the component to the caller's intent, so its extras or URI data reach the
     * activity.
     */
    private fun track(intent: Intent) = Robolectric.buildActivity(TrackerActivity::class.java, intent.setClass(app, TrackerActivity::class.java)).setup()

    /**
     * forEachIndexed makes camera id 0 front-facing and id 1 back-facing.
     */
    private fun cameras() = listOf(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK).forEachIndexed { id, side ->
        ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply { facing = side })
    }

    /**
     * Fetches the alert from the backend again on every call, so each check sees the current
     * state.
     */
    private fun callRequest(code: String) = alert(code).getJSONArray("call_requests").getJSONObject(0)

    @Test
    fun audioCallIntoTheAlertsConference() {
        val code = alertOf("Ana")
        // Ben is saved after Ana, so the call request is expected under Ben's user_id.
        val ben = signIn("Ben")
        val controller = track(Intent().putExtra("code", code))
        val b = controller.get().binding
        // Both the call button and the status must be visible before the call is placed, which
        // means the alert has loaded.
        await { b.imageButtonCall.visibility == View.VISIBLE && b.status.visibility == View.VISIBLE }

        b.imageButtonCall.performClick()
        await { b.imageButtonHangup.visibility == View.VISIBLE }
        assertEquals(View.GONE, b.imageButtonCall.visibility)
        assertEquals(ben.getInt("user_id"), callRequest(code).getInt("user_id"))
        assertEquals("audio", callRequest(code).getString("type"))
        // The call is heard through the app's audio device, in communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // A running thread with this name is expected once the call is up.
        assertTrue(Thread.getAllStackTraces().keys.any { it.name == "RalraDorRenderer" })

        b.imageButtonSpeaker.performClick()
        assertTrue(audio.isSpeakerphoneOn)
        // The speaker button's icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_outline_volume_up_24, shadowOf(b.imageButtonSpeaker.drawable).createdFromResId)

        b.imageButtonHangup.performClick()
        await { b.imageButtonHangup.visibility == View.GONE }
        assertEquals(View.VISIBLE, b.imageButtonCall.visibility)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        controller.destroy()
    }

    @Test
    fun ownAlertCallFromTheMainScreen() {
        val code = alertOf("Ana")
        // The alert code is saved on the device before MainActivity opens, so the screen can treat
        // the alert as the user's own.
        DM.saveAlertCode(app, code)
        // As a call request push for the own alert opens it.
        val intent = Intent(app, MainActivity::class.java).putExtra("sos_call", true).putExtra("code", code).putExtra("call_type", "audio")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val b = controller.get().binding
        // The call starts by itself from the intent extras; the test hangs up and then calls again
        // from the side button.
        await { b.imageButtonHangupSide.visibility == View.VISIBLE }
        b.imageButtonHangupSide.performClick()
        await { b.imageButtonHangupSide.visibility == View.GONE }

        b.imageButtonCallSide.performClick()
        await { b.imageButtonHangupSide.visibility == View.VISIBLE }
        assertEquals("audio", callRequest(code).getString("type"))
        controller.destroy()
    }

    @Test
    fun videoCallWithTheAlertingUser() {
        cameras()
        val sounds = ArrayList<ShadowMediaPlayer>()
        // Each created player reports a 100 ms duration with no preparation delay, so the sounds
        // can play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // Records each player as it is created, so the sounds played can be listed at the end.
        ShadowMediaPlayer.setCreateListener { _, shadow -> sounds.add(shadow) }
        val code = alertOf("Ana")
        signIn("Ben")
        // Opened from a view intent whose path ends in the alert code, instead of a "code" extra.
        val controller = track(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/track/$code")))
        val b = controller.get().binding
        val video = controller.get().videoController
        await { b.status.visibility == View.VISIBLE }

        b.imageButtonVideoSide.performClick()
        await { b.imageButtonHangup.visibility == View.VISIBLE && b.imageButtonCameraSide.visibility == View.VISIBLE }
        assertEquals("video", callRequest(code).getString("type"))
        assertTrue(video.isConnected())
        // The local camera track must render into the small view tagged "local".
        assertTrue(b.remoteViews.findViewWithTag<VideoView>("local") in video.cameraVideoTrack!!.sinks)

        // Ana joins: her video fills the main view, the own camera stays in the small one.
        val ana = video.room!!.connectParticipantForTests("ana")
        await { b.textureView.visibility == View.VISIBLE }
        // The main view is tagged with the sid of the participant it shows.
        assertEquals(ana.sid, b.textureView.tag)
        // The map button hides the small video views, and a second press brings the main video
        // back.
        b.imageButtonMap.performClick()
        assertEquals(View.GONE, b.remoteViews.visibility)
        b.imageButtonMap.performClick()
        assertEquals(View.VISIBLE, b.textureView.visibility)
        b.imageButtonCameraSide.performClick()
        // The camera switch is confirmed by a log message under the controller's tag.
        await { ShadowLog.getLogsForTag("TwilioVideoController").any { it.msg == "onCameraSwitched" } }

        video.room!!.disconnectParticipantForTests(ana)
        await { b.textureView.visibility == View.GONE }
        b.imageButtonHangup.performClick()
        await { b.imageButtonHangup.visibility == View.GONE }
        assertEquals(0, b.remoteViews.childCount)
        assertFalse(video.isConnected())
        // Across the connect, Ana leaving and the hang-up, the sounds expected are one "connected"
        // followed by two "disconnected".
        assertEquals(listOf(R.raw.video_connected, R.raw.video_disconnected, R.raw.video_disconnected), sounds.map { it.sourceResId })
        controller.destroy()
    }

    @Test
    fun newVideoTakesTheMainViewFromTheOwnCamera() {
        cameras()
        val code = alertOf("Ana")
        signIn("Ben")
        val controller = track(Intent().putExtra("code", code))
        val b = controller.get().binding
        val video = controller.get().videoController
        await { b.status.visibility == View.VISIBLE }
        b.imageButtonVideoSide.performClick()
        await { video.isConnected() }
        video.room!!.connectParticipantForTests("ana")
        await { b.textureView.visibility == View.VISIBLE }
        // The own camera swapped into the main view; Carl's video then takes it over.
        b.remoteViews.findViewWithTag<VideoView>("local").performClick()
        // Tapping the small local view moves the own camera into the main view.
        assertEquals("local", b.textureView.tag)
        val carl = video.room!!.connectParticipantForTests("carl")
        // The local view reappearing among the small views shows that Carl's video has taken over
        // the main view.
        await { b.remoteViews.findViewWithTag<VideoView>("local") != null }
        assertEquals(carl.sid, b.textureView.tag)
        controller.destroy()
    }

    @Test
    fun videoAfterAFailedConnectConnectsAgain() {
        cameras()
        val code = alertOf("Ana")
        signIn("Ben")
        val controller = track(Intent().putExtra("code", code))
        val video = controller.get().videoController
        // Connects directly with a token argument, without the buttons; the next line makes that
        // connect fail.
        video.connectToRoom(code, "token")
        video.room!!.failConnectForTests()
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.connection_failed) }
        // Toggling the local video after the failure is expected to start a fresh connect that
        // succeeds.
        video.toggleLocalVideo()
        await { video.isConnected() }
        controller.destroy()
    }

    @Test
    fun alertAskingForCallAndVideoJoinsOnlyTheVideoRoom() {
        cameras()
        // Each flag is sent as "1", so this alert asks for both a call and video.
        val code = alertOf("Ana", "call", "video")
        signIn("Ben")
        val controller = track(Intent().putExtra("code", code))
        await { controller.get().videoController.isConnected() }
        // With the video room joined, no audio-link toast is expected.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.connecting_audio_link)))
        controller.destroy()
    }

    @After
    fun storeForgetsThePurchase() = Purchases.setActiveEntitlementForTests("com.ralrador.assist", null)

    @Test
    fun assistLineCallThroughTheApp() {
        val user = signIn("Ana")
        val assist = Robolectric.buildActivity(AssistActivity::class.java, Intent().putExtra("number", "+14155550100")).setup().get()
        // In this screen the button with id imageButtonSpeaker is the call-through-the-app action.
        val throughApp = assist.findViewById<View>(R.id.imageButtonSpeaker)
        throughApp.performClick()
        // The signed-in user has no number yet, so the click only shows the verify toast.
        assertEquals(app.getString(R.string.please_verify_number), ShadowToast.getTextOfLatestToast())

        // Once a number is saved, the started intent carries that number, not the dialed one,
        // along with the assist flag.
        DM.saveUserData(user.put("number", "+14155550123"), app)
        throughApp.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("+14155550123", intent.getStringExtra("number"))
        assertTrue(intent.getBooleanExtra("assist", false))

        // The microphone permission is granted first, so the missing entitlement is the only thing
        // left to refuse the call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Without a subscription the paid line opens the paywall and places no call.
        val refused = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
        // The activity finishes by itself, starts the paywall and leaves the status text empty, so
        // no call was placed.
        await { refused.isFinishing }
        assertEquals(PaywallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals("", refused.findViewById<TextView>(R.id.textViewStatus).text.toString())

        // 3600_000 ms makes the entitlement valid for one hour from now.
        Purchases.setActiveEntitlementForTests("com.ralrador.assist", Date(System.currentTimeMillis() + 3600_000))
        val call = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        val status = call.get().findViewById<TextView>(R.id.textViewStatus)
        await { status.text == app.getString(R.string.audio_link_established) }
        call.get().findViewById<View>(R.id.imageButtonHangup).performClick()
        // Hanging up is expected to finish the call activity at once.
        assertTrue(call.get().isFinishing)
        call.destroy()
    }
}
