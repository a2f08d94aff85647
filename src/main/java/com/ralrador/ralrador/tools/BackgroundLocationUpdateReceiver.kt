/*
 * Handles background location broadcasts and reports the user's position to the server. For a
 * logged-in user, the first location in the result goes to the update step. A move of 50 m or less
 * from the stored coordinates is dropped. Otherwise, the new coordinates are stored and a request
 * is sent on an IO coroutine. The request carries the geocoded country, city and place only when
 * the location tracker accepts the position; otherwise it sends bare coordinates.
 */
package com.ralrador.ralrador.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import com.google.android.gms.location.LocationResult
import com.ralrador.ralrador.RalraDorApplication
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.maps.LocationDetails
import com.ralrador.ralrador.maps.extractLocation
import com.ralrador.ralrador.maps.getCoordinatesDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.TimeZone

class BackgroundLocationUpdateReceiver : BroadcastReceiver() {
    /**
     * Only logs the server's reply; no retry or state change follows from the code.
     */
    private fun processLocationResult(result: JSONObject?, code: Int, ex: Exception?) {
        Log.w("BGLocationReceiver", "Update alert result $code - $result", ex)
    }

    private fun updateLastLocation(context: Context, location: Location) {
        val server = Server(context)

        // A stored value of 0.0 means no earlier position, so the distance check is skipped.
        val lastLat = DM.getDoublePref(context, "last_pos_lat", 0.0)
        val lastLng = DM.getDoublePref(context, "last_pos_lng", 0.0)
        if (lastLat != 0.0 && lastLng != 0.0) {
            val lastLoc = Location("")
            lastLoc.latitude = lastLat
            lastLoc.longitude = lastLng
            val distance = location.distanceTo(lastLoc)
            // distanceTo gives metres, so a position 30 m from the stored one is skipped and
            // nothing is sent.
            if (distance <= 50.0f) {
                Log.w("BGLocationReceiver", "skipping update, distance $distance")
                return
            }
        }
        // The new coordinates are saved before the request is made, so later broadcasts compare
        // against this position even if the request fails.
        DM.setDoublePref(context, "last_pos_lat", location.latitude)
        DM.setDoublePref(context, "last_pos_lng", location.longitude)

        MainScope().launch(Dispatchers.IO) {
            val app = RalraDorApplication.getInstance(context)
            // The remote-config distance is passed to the tracker, which decides whether this
            // update carries place details.
            val maxUpdateDistance = app.getLongRemoteConfig("max_update_distance")
            if (app.locationTracker.isLastPosWithin(
                    location.latitude, location.longitude, maxUpdateDistance
                )
            ) {
                // Read before geocoding so the new place name can be compared with the one last
                // sent.
                val lastLocation = DM.getPref(context, "last_location", null)
                app.locationTracker.addLocation(location.latitude, location.longitude)
                context.getCoordinatesDetails(
                    location.latitude,
                    location.longitude
                ) { detail: LocationDetails?, exception: Exception? ->
                    var newLocation = ""
                    var newCountry = ""
                    var newCity = ""
                    if (detail != null) {
                        newCity = if (detail.city != null) detail.city!! else ""
                        newCountry =
                            if (detail.country != null) detail.country!! else ""
                        newLocation = extractLocation(detail)
                    }
                    // An unchanged place name is sent as blank country, city and location, so the
                    // server only receives fresh coordinates.
                    if (lastLocation != null && newLocation == lastLocation) {
                        newLocation = ""
                        newCity = ""
                        newCountry = ""
                    }
                    Log.w(
                        "BGLocationReceiver",
                        "Updating location " + location.latitude + " " + location.longitude + " in background"
                    )
                    // The device's current time zone ID goes along with the location fields.
                    val parameters = hashMapOf<String, String?>(
                        "latitude" to location.latitude.toString(),
                        "longitude" to location.longitude.toString(),
                        "timezone" to TimeZone.getDefault().id,
                        "country" to newCountry,
                        "city" to newCity,
                        "location" to newLocation
                    )
                    server.submitRequest(Service.USER_LOCATION, HttpMethodType.POST, parameters) { result: JSONObject, code: Int, ex: Exception? ->
                        processLocationResult(
                            result,
                            code,
                            ex
                        )
                        // The place name is saved only from the request callback and only when
                        // non-blank, so a blanked duplicate never overwrites it.
                        if (!newLocation.isBlank()) {
                            DM.setPref(context, "last_location", newLocation)
                        }
                    }
                }
            } else {
                // This path sends coordinates only, without geocoding or touching the stored place
                // name.
                val parameters = hashMapOf<String, String?>(
                    "latitude" to location.latitude.toString(),
                    "longitude" to location.longitude.toString()
                )
                server.submitRequest(Service.USER_LOCATION, HttpMethodType.POST, parameters) { result: JSONObject, code: Int, ex: Exception? ->
                    processLocationResult(
                        result,
                        code, ex
                    )
                }
            }
        }
    }

    /**
     * Acts only on the updates action; extraction errors are caught, reported through logException
     * and logged, so the broadcast does not crash.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action;
        if ("com.ralrador.ACTION_PROCESS_UPDATES" == action) {
            Log.i("BGLocationReceiver", "Received location update in background")
            if (!DM.isLoggedIn(context)) {
                Log.i("BGLocationReceiver", "user not logged in, ignoring location update")
                return
            }
            try {
                if (LocationResult.hasResult(intent)) {
                    val locationResult = LocationResult.extractResult(intent)
                    if (locationResult != null) {
                        Log.i("BGLocationReceiver", "locations result $locationResult")
                        val locations = locationResult.locations
                        if (!locations.isNullOrEmpty()) {
                            updateLastLocation(context, locations[0])
                        }
                    }
                }
            } catch (e: Exception) {
                context.logException(e)
                Log.e("BGLocationReceiver", "Error extracting location", e)
            }
        }
    }

    companion object
}
