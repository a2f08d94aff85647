/*
 * Initializes the Places SDK once with the application context, the device locale and a key from
 * remote config. It does nothing when the SDK is already initialized or the key is null or empty,
 * so later calls can retry.
 */
package com.ralrador.ralrador.maps

import android.content.Context
import com.google.android.libraries.places.api.Places
import com.ralrador.ralrador.RalraDorApplication
import java.util.Locale

fun initPlaces(context: Context) {
    if (!Places.isInitialized()) {
        val apiKey = RalraDorApplication
            .getInstance(context)
            .getStringRemoteConfig("google_key")
        if (!apiKey.isNullOrEmpty()) {
            Places.initialize(
                context.applicationContext,
                apiKey,
                Locale.getDefault()
            )
        }
    }
}
