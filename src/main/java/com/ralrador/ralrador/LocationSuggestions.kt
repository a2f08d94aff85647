/*
 * Loads a place description for the map center. It first turns the coordinates into address
 * details, then builds a cache key from country, city, location and language. A cached result is
 * applied at once; otherwise the server is asked and the answer is cached. The answer is applied
 * only if the map center has not moved meanwhile. The error, cached and empty-response paths post
 * their UI changes through MainScope.
 */
package com.ralrador.ralrador

import android.util.Log
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.maps.extractLocation
import com.ralrador.ralrador.maps.getCoordinatesDetails
import com.ralrador.ralrador.tools.showLongToast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

fun loadLocationSuggestions(center: LatLng, activity: MainActivity, zoom: Float) {
    try {
        // The address lookup reports through this callback. An error hides the loading indicator
        // and shows a toast, using a generic message when the error has none.
        activity.getCoordinatesDetails(center.latitude, center.longitude) { details, error ->
            if (error != null) {
                MainScope().launch { activity.binding.loadingIndicator.visibility = View.GONE; activity.showLongToast(error.localizedMessage ?: activity.getString(R.string.unknown_error)) }
                return@getCoordinatesDetails
            }
            if (details != null) {
                // The saved "language" preference falls back to the device language, then to an
                // empty string if the preference read returns null.
                val language = DM.getPref(activity, "language", Locale.getDefault().language) ?: ""
                // When the address has no country, the country stored in the user data is used.
                val country = details.country ?: DM.getUserData(activity).optString("country")
                // Zoom sets how detailed the key is: below 10 city and location are blank, and
                // from 10 to under 14 only location is blank. For example, zoom 12 with country
                // "FR", city "Lyon" and language "en" gives "sugFR.Lyon..en".
                val city = if (zoom < 10) "" else (details.city)
                val location = if (zoom < 14) "" else extractLocation(details)
                // Cache key combines country, city, location and language
                val cacheName = "sug$country.$city.$location.$language"
                // The descriptions cache is shared through MainActivity's companion, so every call
                // sees the same entries.
                val cachedSuggestion = MainActivity.descriptions.get(cacheName)
                if (cachedSuggestion != null) {
                    MainScope().launch {
                        activity.applyLocationSuggestion(cachedSuggestion) }
                    return@getCoordinatesDetails
                }

                val additionalParams = hashMapOf(
                    "location" to location,
                    "city" to (city ?: ""),
                    "country" to country, "language" to language,
                    "latitude" to center.latitude.toString(),
                    "longitude" to center.longitude.toString()
                )
                // Sends the same fields as request parameters, along with the raw coordinates as
                // strings.
                activity.server.submitRequest(
                    Service.DESCRIPTION_SUGGESTION, HttpMethodType.GET,
                    additionalParams
                ) { response: JSONObject, status: Int, error: Exception? ->
                    activity.binding.loadingIndicator.visibility = View.GONE
                    val data = response.optJSONObject("data")
                    if (data != null) {
                        Log.i("MainActivity", "location details $data")
                        // The result is cached even when it is not shown, so a later visit to the
                        // same key skips the request.
                        MainActivity.descriptions.put(cacheName, data)
                        // LatLng equality compares the exact coordinates, so any pan during the
                        // request leaves this answer unapplied.
                        if (center == activity.centreLocation) {
                            activity.processLocationDetails(data, true)
                        } else {
                            Log.i("MainActivity", "map center changed, ignoring description....")
                        }
                    } else {
                        // A response without "data" hides the info layout.
                        MainScope().launch {
                            activity.hideSuggestionInfoLayout() }
                    }
                }
            }
        }
    } catch (ex: Exception) {
        // An exception thrown here is logged as a warning and only hides the loading indicator.
        Log.w("MainActivity", "Error loading location description", ex)
        MainScope().launch {
            activity.binding.loadingIndicator.visibility = View.GONE }
    }
}
