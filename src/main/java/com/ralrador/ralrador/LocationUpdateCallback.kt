/*
 * Accepts a new location fix only if there is no earlier one or it moved more than 10 meters, then
 * refreshes the button and recenters once the map exists.
 */
package com.ralrador.ralrador

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class LocationUpdateCallback(private val activity: MainActivity) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        val lastLocation = result.lastLocation
        val prevLocation = this.activity.lastLocation
        // && binds tighter than ||, so a first fix is always taken, while later fixes must move
        // more than 10 meters; an 8 m move is ignored.
        if (prevLocation == null || lastLocation != null && lastLocation.distanceTo(prevLocation) > 10f) {
            this.activity.lastLocation = result.lastLocation
            if (this.activity.googleMap != null) {
                this.activity.csiButton.refresh()
                this.activity.centreMapToLastLocation()
            }
        }
    }
}
