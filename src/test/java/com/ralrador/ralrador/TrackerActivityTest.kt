/*
 * Opens the tracking screen for an alert made with AlertFixture and checks what it shows. The
 * first test checks the alert's details and sender picture, one map marker per location written
 * under track/<code> in the Realtime Database, live updates, copying coordinates, and no further
 * updates once the track is marked inactive. The other tests check that the sender's own view
 * hides the call buttons and goes picture-in-picture on pause, that location and then camera
 * permission are each asked once, and that an unknown code from a link shows a dialog that closes
 * the screen. Database writes and map callbacks arrive later, so the checks wait with await.
 */
package com.ralrador.ralrador

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.database.FirebaseDatabase
import com.ralrador.ralrador.AlertFixture.alertOf
import com.ralrador.ralrador.AlertFixture.app
import com.ralrador.ralrador.AlertFixture.await
import com.ralrador.ralrador.AlertFixture.signIn
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrackerActivityTest {

    /**
     * setClass sets the component on any intent, so a link with only an action and data also opens
     * TrackerActivity.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(TrackerActivity::class.java, intent.setClass(app, TrackerActivity::class.java)).setup()

    /**
     * getMapAsync answers through a callback, so the map is caught in a local and the test waits
     * until it is set.
     */
    private fun mapOf(tracker: TrackerActivity): GoogleMap {
        var map: GoogleMap? = null
        (tracker.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        await { map != null }
        return map!!
    }

    /**
     * One location entry, written under locations/<n> as a latitude/longitude map.
     */
    private fun position(latitude: Double, longitude: Double) = mapOf("latitude" to latitude, "longitude" to longitude)

    @Test
    fun followsAnAlertFromItsPushMessage() {
        val code = alertOf("Ana")
        var uploaded = false
        // Ana's picture is uploaded while she is still the current user, before the switch to Ben.
        Server(app).submitRequestWithImage(Service.UPDATE_USER, "profile_pic", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), mapOf()) { _, _, _ -> uploaded = true }
        await { uploaded }
        // From here Ben views Ana's alert as someone else's, which shows the status and call
        // button.
        signIn("Ben")
        val track = FirebaseDatabase.getInstance().reference.child("track/$code")
        // This location exists before the screen opens and gives the first marker.
        track.child("locations/1").setValue(position(-33.87, 151.21))

        val tracker = open(Intent().putExtra("code", code)).get()
        val b = tracker.binding
        // The alert's details, Ana's picture and the track so far.
        await { b.status.visibility == View.VISIBLE && b.imageButtonCall.visibility == View.VISIBLE }
        await { shadowOf(b.imageButtonProfile.background).createdFromResId == R.drawable.white_circle }
        val map = mapOf(tracker)
        // One stored location gives exactly one marker.
        assertEquals(1, map.markers.size)
        await { b.userCoordinates.text.startsWith("Coordinates: -33.87, 151.21") }

        // A new position arrives live.
        track.child("locations/2").setValue(position(-33.86, 151.2))
        // The new entry adds a second marker, and the coordinates text moves to the latest
        // position.
        await { map.markers.size == 2 && b.userCoordinates.text.startsWith("Coordinates: -33.86, 151.2") }
        b.userCoordinates.performClick()
        // Clicking the coordinates must put their exact text on the clipboard.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(b.userCoordinates.text.toString(), clip.getItemAt(0).text.toString())

        // Deactivated: told so, and later positions are no longer followed.
        track.child("active").setValue(false)
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.sos_alert_deactivated) }
        track.child("locations/3").setValue(position(-33.85, 151.19))
        await { true }
        // Still two markers: the third location, written after deactivation, was not drawn.
        assertEquals(2, map.markers.size)
    }

    @Test
    fun ownAlertOffersNoCallsAndTheScreenGoesPictureInPicture() {
        val code = alertOf("Ana")
        // With the pip preference on, pausing the screen is expected to enter picture-in-picture.
        DM.setBooleanPref(app, "pip", true)
        val controller = open(Intent().putExtra("code", code))
        val b = controller.get().binding
        // No other account signs in, so the alert is the viewer's own and status, call and video
        // buttons stay hidden.
        await { b.status.visibility == View.GONE }
        assertEquals(View.GONE, b.imageButtonCall.visibility)
        assertEquals(View.GONE, b.imageButtonVideoSide.visibility)

        b.imageButtonSettings.performClick()
        assertEquals(RalraDorPreferencesActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        controller.pause()
        assertTrue(controller.get().isInPictureInPictureMode)
    }

    @Test
    fun asksForEachPermissionOnceAndOneAtATime() {
        val controller = open(Intent().putExtra("code", alertOf("Ana")))
        val tracker = shadowOf(controller.get())
        // 100 is the request code of the location request made when the screen opens.
        assertEquals(100, tracker.lastRequestedPermission.requestCode)
        // Location refused: the camera is asked on the next resume, and nothing after that.
        val location = tracker.lastRequestedPermission.requestedPermissions
        // Every requested location permission is answered as denied.
        controller.get().onRequestPermissionsResult(100, location, IntArray(location.size) { PackageManager.PERMISSION_DENIED })
        // Pausing and resuming prompts the next request, for the camera, with code 200.
        controller.pause().resume()
        val camera = tracker.lastRequestedPermission
        assertEquals(200, camera.requestCode)
        controller.pause().resume()
        // The same request object after another resume means nothing new was asked.
        assertSame(camera, tracker.lastRequestedPermission)
    }

    @Test
    fun unknownAlertFromALinkIsReportedAndClosesTheScreen() {
        signIn("Ben")
        // A view link whose last path segment is a code no alert has.
        val tracker = open(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/track/NOSUCH"))).get()
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Alert not found", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming the dialog must finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { tracker.isFinishing }
    }
}
