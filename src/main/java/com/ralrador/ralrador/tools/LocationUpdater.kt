/*
 * Wraps the fused location provider for one activity: resume() checks fine-location permission and
 * either starts high-accuracy updates or asks for permission, and pause() stops them. Each fix
 * delivered to the callback is stored in lastLocation before the refreshed lambda runs, so
 * refreshed can read it or call getAddress(), which reverse-geocodes that fix. One callback object
 * is used both to register and to remove updates, and updatingLocation records whether removal is
 * needed.
 */
package com.ralrador.ralrador.tools

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import android.util.Log
import java.io.IOException

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class LocationUpdater(val activity: Activity,
                      val refreshed: () -> Unit) {

    /**
     * Lazy, so requestLocationUpdates and removeLocationUpdates both get this one instance; a new
     * object would not match the registration.
     */
    private val locationCallback: LocationCallback by lazy {
        object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                Log.i("MainActivity", "new location ${result.lastLocation}")
                this@LocationUpdater.lastLocation = result.lastLocation
                // Runs on the main thread because updates are requested with the main looper, so
                // listeners may touch views directly.
                refreshed()
            }
        }
    }

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(activity)

    var lastLocation: Location? = null
        private set
    private var updatingLocation = false
    private var hasLocationPermission = false


    private val geocoder by lazy {
        Geocoder(activity)
    }

    /**
     * Returns null when there is no fix yet or the geocoder finds no address or can't be reached;
     * otherwise "locality, adminArea", where either part may print as null.
     */
    fun getAddress(): String? {
        return lastLocation?.let {
            try {
                // getFromLocation with a result count is the blocking form, so this runs on the
                // caller's thread; only the first match is used.
                geocoder.getFromLocation(it.latitude, it.longitude, 1)?.getOrNull(0)?.let {
                    "${it.locality}, ${it.adminArea}"
                }
            } catch (e: IOException) {
                Log.w("MainActivity", "geocoder unavailable", e)
                null
            }
        }
    }

    fun pause() {
        // Only unregister once a request was made; the same lazily created callback instance is the
        // key for removal.
        if (updatingLocation) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
        updatingLocation = false
    }

    /**
     * Returns whether fine location is granted; when it is not and request is true, the system
     * dialog is shown and no updates start until resume is called again.
     */
    fun resume(request: Boolean = true): Boolean {

        hasLocationPermission = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        if (hasLocationPermission) {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
            // Set at once, so pause() before the request completes still removes the updates.
            updatingLocation = true
        }
        else if (request) {
            ActivityCompat.requestPermissions(activity, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ), 202)
        }

        return hasLocationPermission
    }


    companion object {

        /**
         * Shared by every instance: fixes are wanted every 2000 ms, accepted as often as every
         * 1000 ms, at high accuracy.
         */
        private val locationRequest: LocationRequest = LocationRequest.create().apply {
            interval = 2000
            fastestInterval = 1000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }
}
