/*
 * Keeps the app's settings and signed-in user state in one private SharedPreferences file, opened
 * by the same name in every method, so all keys share one store. Generic helpers read and write
 * string, boolean and double values, while fixed keys hold the intro and first-connection flags,
 * an alert code, the messaging token and the user's JSON record. saveUserData writes that record
 * whole, and it is parsed again on each read, so getNumber, getAuthorizationToken, getUserID and
 * isLoggedIn all see the latest save. Writes use apply, which updates the in-memory values at once
 * and writes to disk in the background.
 */
package com.ralrador.ralrador.api

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.auth.FirebaseAuth

import org.json.JSONObject

object DM {

    enum class TipType {
        TIP, SUGGESTION
    }

    fun deletePref(context: Context, key: String) {
        context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).edit().apply {
            remove(key)
            apply()
        }
    }

    fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE)
    }

    fun getPref(context: Context, name: String, defValue: String?): String? {
        return context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).getString(name, defValue)
    }

    fun setPref(context: Context, name: String, value: String?) {
        context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).edit().putString(name, value).apply()
    }

    fun getBooleanPref(context: Context, name: String, defValue: Boolean = false): Boolean {
        return context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).getBoolean(name, defValue)
    }

    fun setBooleanPref(context: Context, name: String, value: Boolean) {
        context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).edit().putBoolean(name, value).apply()
    }

    /**
     * Stored as a float, so precision beyond about seven significant digits is lost: 0.1 comes
     * back as 0.10000000149011612. A key that holds a string, such as one written by setPref,
     * makes getFloat throw ClassCastException.
     */
    fun getDoublePref(context: Context, name: String, defValue: Double = 0.0): Double {
        return context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).getFloat(name, defValue.toFloat()).toDouble()
    }

    fun setDoublePref(context: Context, name: String, value: Double) {
        context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).edit().putFloat(name, value.toFloat()).apply()
    }

    /**
     * A missing key is treated as defValue and then flipped, so with defValue false the first call
     * stores true. The read and the write are separate steps, not one atomic change.
     */
    fun togglePref(context: Context, name: String, defValue: Boolean) {
        val sharedPreferences = context.getSharedPreferences(
            "com.ralrador.ralrador.prefs",
            Context.MODE_PRIVATE
        )

        val value = sharedPreferences.getBoolean(name, defValue)
        sharedPreferences.edit().putBoolean(name, !value).apply()
    }

    /**
     * Passing false resets the flag, so hasIntroBeenDisplayed returns false again.
     */
    fun markIntroAsDone(context: Context, done: Boolean = true) {
        context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).edit().apply {
            putBoolean("done_intro", done)
            apply()
        }
    }

    fun hasIntroBeenDisplayed(context: Context): Boolean {
        return context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).getBoolean("done_intro", false)
    }

    fun markFirstConnectionAsDone(context: Context) {
        context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).edit().apply {
            putBoolean("done_connection", true)
            apply()
        }
    }

    fun saveAlertCode(context: Context, code: String) {
        context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).edit().apply {
            putString("alert_code", code)
            apply()
        }
    }

    fun getAlertCode(context: Context): String? {
        return context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).getString("alert_code", null)
    }

    fun deleteAlertCode(context: Context) {
        context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).edit().apply {
            remove("alert_code")
            apply()
        }
    }

    /**
     * Set only by markFirstConnectionAsDone; DevicePreferences.hasDeviceBeenConnected reads the same key.
     */
    fun hasDeviceBeenConnected(context: Context): Boolean {
        return context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).getBoolean("done_connection", false)
    }

    fun saveFcmToken(context: Context, token: String) {
        context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).edit().apply {
            putString("device_token", token)
            apply()
        }
    }

    fun getFcmToken(context: Context): String? {
        return context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).getString("device_token", null)
    }

    fun saveUserData(data: JSONObject, context: Context) {
        context.getSharedPreferences("com.ralrador.ralrador.prefs", Context.MODE_PRIVATE).edit().apply {
            putString("user_data", data.toString())
            apply()
        }
    }

    /**
     * Returns an empty string when no user is saved or the record has no number field.
     */
    fun getNumber(context: Context): String {
        return getUserData(context).optString("number")
    }

    /**
     * With the empty record "{}" this returns null. A non-empty record without access_token makes
     * getString throw JSONException. The prefix is the Bearer scheme used in an HTTP Authorization
     * header.
     */
    fun getAuthorizationToken(context: Context): String? {
        val json = getUserData(context)
        return if (json.length() > 0) {
            "Bearer " + json.getString("access_token")
        } else {
            null
        }
    }

    /**
     * Returns 0 when nothing is saved or user_id is absent. It reads the raw record, so it skips
     * the Firebase name lookup.
     */
    fun getUserID(context: Context): Int {
        return JSONObject(getSharedPreferences(context).getString("user_data", "{}")).optInt("user_id", 0)
    }

    /**
     * When the record is non-empty and full_name is blank, the name is filled from the current
     * Firebase user's display name. That change exists only in the returned object and is never
     * saved back. An empty record skips the lookup.
     */
    fun getUserData(context: Context): JSONObject {
        val userData = JSONObject(getSharedPreferences(context).getString("user_data", "{}"))
        if (userData.length() > 0) {
            val name = userData.optString("full_name")  // Try the usual data base field
            if (name.isBlank()) {
                val user = FirebaseAuth.getInstance().currentUser // Otherwise, get the name from Firebase
                if (user != null) {
                    user.displayName?.let { userData.put("full_name", it) }
                }
            }
        }
        return userData
    }

    /**
     * True only when access_token is a non-empty string. optString returns an empty string when
     * the key is missing.
     */
    fun isLoggedIn(context: Context): Boolean {
        return getUserData(context).optString("access_token").isNotEmpty()
    }

}
