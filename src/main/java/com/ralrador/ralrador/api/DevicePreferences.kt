package com.ralrador.ralrador.api

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

class DevicePreferences(val context: Context) {

    /**
     * Lazy, so the Context is first used on the first read or write, not at construction.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE)
    }

    private fun getEditPreferences(): SharedPreferences.Editor = sharedPreferences.edit()

    /**
     * getString cannot return null here given a non-null default, but the elvis keeps the Kotlin
     * type non-null.
     */
    private fun SharedPreferences.getStringOrEmpty(key: String): String = this.getString(key, "") ?: ""

    /**
     * Empty string when no address was ever stored.
     */
    var lastBeaconAddress: String
        get() = sharedPreferences.getStringOrEmpty("BeaconAddress")
        set(value) = getEditPreferences().putString("BeaconAddress", value).apply()

    // Generated once and persisted so the same id is reused afterwards
    val deviceId: String by lazy {
        // Another instance on the same file may also find the key absent and write its own id;
        // apply is asynchronous, so the last write wins.
        sharedPreferences.getString("PREF_UNIQUE_ID", null) ?: kotlin.run {
            val id = UUID.randomUUID().toString()

            getEditPreferences().putString("PREF_UNIQUE_ID", id).apply()

            return@run id
        }
    }

    /**
     * True once a device has connected (DM's done_connection); clearing the beacon address keeps it.
     */
    val hasDeviceBeenConnected: Boolean
        get() = DM.hasDeviceBeenConnected(context)

    companion object
}
