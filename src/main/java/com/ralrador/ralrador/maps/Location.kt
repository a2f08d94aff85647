/*
 * Reverse-geocodes a latitude/longitude pair through a Nominatim reverse endpoint and parses the
 * JSON reply into a LocationDetails. extractLocation then picks a short area label from the fields
 * that parser fills in. getCoordinatesDetails returns at once and reports its result only through
 * its callback.
 */
package com.ralrador.ralrador.maps

import android.content.Context
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ralrador.ralrador.R
import com.ralrador.ralrador.tools.getStringOrNull
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * onCompletion is called later from the OkHttp callback, off the calling thread. It gets either
 * details with a null exception, or null details with the exception.
 */
fun Context.getCoordinatesDetails(latitude: Double, longitude: Double, onCompletion: (LocationDetails?, Exception?) -> Unit) {
    Log.i("Location", "getting coordinates details for $latitude, $longitude")
    val client = OkHttpClient()
    // The resource string is prefixed directly, so it must end with a slash for "reverse" to join
    // as a path segment; coordinates are inserted as plain Double text.
    val request = Request.Builder()
        .url(getString(R.string.nominatim_url) + "reverse?format=jsonv2&lat=$latitude&lon=$longitude")
        .build()

    FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.w("Location", "Error loading coordinates details", e)
            onCompletion(null, e)
        }

        override fun onResponse(call: Call, response: Response) {
            val gson = Gson()
            // The HTTP status is not checked: whatever body arrives goes to the parser, and any
            // exception it throws is caught below.
            val json = response.body?.string()
            Log.i("Location", "Location details received: $json")
            try {
                val jsonObject: JsonObject = gson.fromJson(json, JsonObject::class.java)

                // address and its country are the only required keys. If either is absent, the
                // chained accessors throw and the catch reports the error. Every other field goes
                // through getStringOrNull and may be null.
                val address = jsonObject.get("address").asJsonObject
                val country = address.get("country").asString
                val city = address.getStringOrNull("city") ?: ""
                val road = address.getStringOrNull("road")
                val county = address.getStringOrNull("county")
                val countryCode = address.getStringOrNull("country_code")
                val state = address.getStringOrNull("state")
                val postcode = address.getStringOrNull("postcode")
                val city_district = address.getStringOrNull("city_district")
                val suburb = address.getStringOrNull("suburb")
                val neighborhood = address.getStringOrNull("neighbourhood")
                val category = jsonObject.getStringOrNull("category")
                val type = jsonObject.getStringOrNull("type")

                // Example: with no city but state "X", the result is "X"; with no city or state
                // but county "Y", it is "Y"; with none of them, it is an empty string.
                val locCity = if (city.isEmpty()) { state ?: county ?: "" } else { city }

                onCompletion(
                    LocationDetails(
                        latitude = latitude,
                        longitude = longitude,
                        altitude = null,
                        country = country ?: "",
                        city = locCity,
                        county = county,
                        state = state,
                        suburb = suburb,
                        neighborhood = neighborhood,
                        district = city_district,
                        road = road,
                        type = type,
                        category = category,
                        postCode = postcode,
                        countryCode = countryCode
                    ),
                    null
                )
            } catch (e: Exception) {
                Log.i("Location", "Error loading location coordinates", e)
                onCompletion(null, e)
            }
        }
    })
}

/**
 * Cascades neighborhood into suburb, suburb into district and district into county, so county ends
 * up holding the most specific non-empty of the four. That value is returned unless it equals the
 * city. Example: neighborhood "", suburb "A", city "B" returns "A"; if the suburb were "B", the
 * result would be the empty neighborhood.
 */
fun extractLocation(locationDetails: LocationDetails): String {
    val location: String = locationDetails.city ?: ""
    var county: String = locationDetails.county ?: ""
    var district: String = locationDetails.district ?: ""
    var suburb: String = locationDetails.suburb ?: ""
    val neighborhood: String = locationDetails.neighborhood ?: ""
    if (!neighborhood.isEmpty()) {
        suburb = neighborhood
    }
    if (!suburb.isEmpty()) {
        district = suburb
    }
    if (!district.isEmpty()) {
        county = district
    }
    if (!county.isEmpty() && county != location) {
        return county
    }
    // Reached when all four are empty or the chosen value equals the city, so the neighborhood
    // here is either empty or the city name itself.
    return neighborhood
}
