/*
 * Wraps a CSI JSON record and its position, exposing its URL and whether its distance is under
 * 30000.
 */
package com.ralrador.ralrador.maps

import com.google.android.gms.maps.model.LatLng

import org.json.JSONObject

data class CsiLocation(private val location: LatLng, private val data: JSONObject) {

    private val distanceMeter : Double
        get() = data.optDouble("distance", 30000.0)

    val url : String
        get() = data.optString("url")

    /**
     * A missing distance defaults to 30000, which fails this strict check.
     */
    val inDistance: Boolean
        get() = distanceMeter < 30000.0  // 30k
}
