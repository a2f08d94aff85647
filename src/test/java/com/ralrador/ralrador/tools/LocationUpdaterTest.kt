/*
 * Robolectric tests for LocationUpdater. While it is resumed, each fix simulated on the shadow
 * LocationManager must run its refresh callback and become lastLocation, and after pause() fixes
 * must run nothing. Without the fine-location permission, resume() returns false, requests the
 * permission with code 202 and lets no fix through.
 */
package com.ralrador.ralrador.tools

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationUpdaterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Builds a GPS fix with both clocks set to the given second, then idles the main looper so the
     * listener runs before the test asserts; for example, 10 gives time 10 000 ms and
     * elapsedRealtimeNanos 10 000 000 000.
     */
    private fun giveFix(latitude: Double, seconds: Long) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            time = seconds * 1000
            elapsedRealtimeNanos = seconds * 1_000_000_000
        }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fixesReachRefreshedUntilPaused() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var refreshes = 0
        val updater = LocationUpdater(activity) { refreshes++ }
        assertTrue(updater.resume())
        shadowOf(Looper.getMainLooper()).idle()
        giveFix(48.85, 10)
        assertEquals(1, refreshes)
        assertEquals(48.85, updater.lastLocation!!.latitude, 0.0)
        updater.pause()
        giveFix(48.86, 20)
        assertEquals(1, refreshes)
    }

    @Test
    fun withoutPermissionAsksForItAndStartsNothing() {
        var refreshes = 0
        val updater = LocationUpdater(activity) { refreshes++ }
        assertFalse(updater.resume())
        assertEquals(202, shadowOf(activity).lastRequestedPermission.requestCode)
        giveFix(48.85, 10)
        assertEquals(0, refreshes)
    }
}
