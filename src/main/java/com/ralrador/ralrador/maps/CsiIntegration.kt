/*
 * Asks the server for a CSI location for the device's position and shows a map button while that
 * location reports being in range. update skips the request when the last lookup was made within
 * 1000 metres of the current location, and otherwise sends the coordinates. The callback stores
 * the parsed CsiLocation in current and refreshes the button. callCsiUrl then opens current's URL
 * in an external app.
 */
package com.ralrador.ralrador.maps

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.util.Log
import android.view.View

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.collections.MarkerManager
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.tools.logEvent

import org.json.JSONObject

class CsiIntegration(activity: MainActivity, markerManager: MarkerManager) :  MapAssets(activity, markerManager) {

    /**
     * Location recorded when the last response arrived, whether or not it succeeded. A failed
     * lookup is therefore not repeated until the device moves 1000 metres.
     */
    private var lastCSILocationCheck: Location? = null
    private var current: CsiLocation? = null
    /**
     * False when there is no current CSI record.
     */
    private val hasButton : Boolean
        get() { return current?.inDistance == true }

    private fun refreshButton() {
        mainActivity.binding.imageButtonCSI.visibility = when (hasButton) {
            true -> View.VISIBLE
            false -> View.GONE
        }
    }

    /**
     * Returns null unless the object has a non-empty url and both coordinates. optDouble yields
     * NaN when a coordinate is missing or not numeric.
     */
    private fun JSONObject.toCSI(): CsiLocation? {
        val url = this.optString("url")
        if (url.isEmpty()) {
            return null
        }
        val lat = this.optDouble("latitude")
        val lon = this.optDouble("longitude")
        if (lat.isNaN() || lon.isNaN())
            return null

        val latLng = LatLng(lat, lon)

        return CsiLocation(latLng, this)
    }

    /**
     * The event is logged on every call. Returns true only when a URL exists and the view intent
     * starts; a missing record, or any exception from startActivity such as no app to handle the
     * URL, gives false.
     */
    fun callCsiUrl() : Boolean {
        mainActivity.logEvent("csi")

        // Open the CSI URL in an external viewer
        try {
            val url = current?.url
            if (url != null) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                mainActivity.startActivity(intent)
                return true
            }
        } catch (e: Exception) {
            return false
        }
        return false
    }

    override fun update() {
        // Get CSI if location changed
        lastCSILocationCheck?.let { lastLocation ->
            mainActivity.lastLocation?.let { curLocation ->
                if (lastLocation.distanceTo(curLocation) < 1000) {
                    Log.w("CSI", "SKIP CSI")
                    inUpdate = false
                    return
                }
            }
        }

        if (mainActivity.lastLocation == null) {
            inUpdate = false
            Log.w("CSI", "No location available")
            return // no location data
        }

        val params = HashMap<String, Any>()
        // Coordinates are sent as strings, and the null check above keeps them from reading
        // "null".
        params["latitude"] = mainActivity.lastLocation?.latitude.toString()
        params["longitude"] = mainActivity.lastLocation?.longitude.toString()

        server.submitRequest(service = Service.GET_CSI, httpMethodType = HttpMethodType.GET, params = params) { data, statusCode, error ->
            lastCSILocationCheck = mainActivity.lastLocation

            // null error and successful status code
            current = if (error == null && statusCode == 200) {
                data.toCSI()
            }
            else
                null
            refreshButton()
            inUpdate = false
        }
    }
}
