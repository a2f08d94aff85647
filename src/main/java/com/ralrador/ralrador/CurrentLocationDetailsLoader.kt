/*
 * Loads a description for the map centre and hands it to processLocationDetails. The coordinates
 * are resolved by getCoordinatesDetails and turned into a key from daytime, country, city,
 * location and language. That key is looked up in the shared MainActivity.descriptions cache, and
 * on a miss a DESCRIPTION_TIP GET request is sent and its data object is cached. Failures hide the
 * loading indicator.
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
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

suspend fun MainActivity.loadCurrentLocationDetails(mapCenter: LatLng, zoom: Float) {

        try {
            getCoordinatesDetails(mapCenter.latitude, mapCenter.longitude) { locationDetails, e ->
                if (e != null) {
                    // A lookup error hides the indicator and shows its message, or the
                    // unknown_error string when the message is null; MainScope runs these view
                    // updates on the main dispatcher.
                    MainScope().launch { binding.loadingIndicator.visibility = View.GONE; showLongToast(e.localizedMessage ?: getString(R.string.unknown_error)) }
                } else {
                    locationDetails?.run {
                        val language = DM.getPref(this@loadCurrentLocationDetails,"language", Locale.getDefault().language) ?: ""
                        // The country falls back to the stored user data, where optString gives an
                        // empty string if the field is absent.
                        val country = this.country ?: DM.getUserData(this@loadCurrentLocationDetails).optString("country")
                        // Zoom sets the detail: below 10 only the country is used, from 10 up to
                        // 14 the city is added, and at 14 or more the extracted location is added
                        // too. For example, zoom 12 at 20:00 gives
                        // false.<country>.<city>..<language>, because that hour is outside 6 to
                        // 18.
                        val city = if (zoom < 10f) "" else this.city
                        val location = if (zoom >= 14f) extractLocation(this) else ""
                        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                        // cache key: daytime flag, country, city, location and language
                        val code = "${6 <= hour && hour < 19}.$country.$city.$location.$language"
                        val json = MainActivity.descriptions[code]
                        if (json != null) {
                            MainScope().launch {
                                binding.loadingIndicator.visibility = View.GONE
                                processLocationDetails(json)
                            }
                        } else {
                            val parameters = hashMapOf(
                                "location" to location,
                                "city" to (city ?: ""),
                                "country" to country,
                                "language" to language,
                                "timezone" to TimeZone.getDefault().id,
                                "latitude" to mapCenter.latitude.toString(),
                                "longitude" to mapCenter.longitude.toString()
                            )
                            server.submitRequest(
                                Service.DESCRIPTION_TIP,
                                HttpMethodType.GET,
                                parameters
                            ) { response, routeHttpCode, _ ->
                                binding.loadingIndicator.visibility = View.GONE
                                val data = response.optJSONObject("data")
                                if (data != null) {
                                    Log.i("MainActivity", "location details $data")
                                    MainActivity.descriptions.put(code, data)
                                    // The reply is cached under its key either way, but it is
                                    // shown only if the map centre still equals the one it was
                                    // requested for, so a late reply does not replace a newer
                                    // position.
                                    if (mapCenter == centreLocation) {
                                        processLocationDetails(data)
                                    } else {
                                        Log.i("MainActivity", "map center changed, ignoring description....")
                                    }

                                } else {
                                    // When there is no data object, nothing is cached and the info
                                    // layout is hidden.
                                    MainScope().launch {
                                        hideInfoLayout()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Catches what the lookup call throws and clears the loading indicator so it does not
            // stay on screen.
            Log.w("MainActivity", "Error loading location description", e)
            MainScope().launch {
                binding.loadingIndicator.visibility = View.GONE
            }
        }
}
