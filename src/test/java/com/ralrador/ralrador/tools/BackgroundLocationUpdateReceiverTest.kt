/*
 * Checks the app's background location updates. After requestBgLocationUpdates, each fix far
 * enough from the last one is added to LocationTracker, stored as the last position, and uploaded
 * to the user's profile. Uploads are counted from the "BGLocationReceiver" log lines that report
 * result 200. The second test covers the missing-permission cases and the notification with id
 * 105.
 */
package com.ralrador.ralrador.tools

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.ralrador.ralrador.RalraDorApplication
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.maps.LocationTracker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class BackgroundLocationUpdateReceiverTest {
    private val app = RuntimeEnvironment.getApplication() as RalraDorApplication
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * This is a getter, so each read recounts the log and reflects uploads made since the last
     * check.
     */
    private val uploads get() = ShadowLog.getLogsForTag("BGLocationReceiver").count { it.msg.startsWith("Update alert result 200") }

    private fun giveFix(latitude: Double, longitude: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Idling runs the callbacks the simulated fix posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fixesReachTheTrackerAndTheBackendAndNearbyOnesAreSkipped() {
        logIn(app)
        LocationTracker.locations.clear()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        app.requestBgLocationUpdates()
        giveFix(48.8584, 2.2945)
        idleUntil { uploads == 1 }
        assertEquals(listOf(48.8584 to 2.2945), LocationTracker.locations)
        assertEquals(48.8584, DM.getDoublePref(app, "last_pos_lat"), 1e-4)
        var user: JSONObject? = null
        Server(app).submitRequest(Service.PROFILE, HttpMethodType.GET, null) { json, _, _ -> user = json.getJSONObject("data") }
        idleUntil { user != null }
        assertEquals(2.2945, user!!.getDouble("longitude"), 0.0)
        // The upload also sends the device's default time-zone id.
        assertEquals(TimeZone.getDefault().id, user!!.getString("timezone"))

        // This fix is about 22 m north and 7 m east of the first, too close to be kept or
        // uploaded.
        giveFix(48.8586, 2.2946) // about 20 m on
        // The sleep gives any upload time to run before the count is checked, so a count of 1 is
        // not an early read.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, uploads)
        assertEquals(48.8584, DM.getDoublePref(app, "last_pos_lat"), 1e-4)
        // With background permission granted, notification 105 is never posted.
        assertNull(notifications.getNotification(105))
    }

    @Test
    fun withoutBackgroundPermissionUpdatesRunAndTheUserIsToldWithoutForegroundNothingRuns() {
        logIn(app)
        app.requestBgLocationUpdates()
        giveFix(48.8584, 2.2945)
        // With no location permission, the fix is ignored and no position is stored (the read
        // gives 0.0).
        assertEquals(0.0, DM.getDoublePref(app, "last_pos_lat"), 1e-4)
        assertNull(notifications.getNotification(105))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.requestBgLocationUpdates()
        // With fine location but no background permission, updates start and notification 105
        // tells the user.
        assertNotNull(notifications.getNotification(105))
        giveFix(48.8584, 2.2945)
        assertEquals(48.8584, DM.getDoublePref(app, "last_pos_lat"), 1e-4)
    }
}
