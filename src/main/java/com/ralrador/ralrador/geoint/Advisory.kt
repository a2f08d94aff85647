/*
 * Wraps an advisory JSON object and reads each field again on every access. getString throws
 * JSONException when a key is missing or null, and date parses date_added as a UTC stamp.
 */
package com.ralrador.ralrador.geoint

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

data class Advisory(private val data: JSONObject) {

    val date: Date?
        get() = convertISOTimeToDate(data.getString("date_added"))

    val source: String
        get() = data.getString("source")

    val title: String
        get() = data.getString("title")

    val summary: String
        get() = data.getString("summary")

    val url: String
        get() = data.getString("url")

    private fun convertISOTimeToDate(str_date: String): Date? {
        // Expects UTC stamps such as 2020-01-02T03:04:05Z; any other shape, including fractional
        // seconds, yields null.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // The Z in the pattern is a quoted literal, so without this UTC zone the stamp would be
        // read in the device's zone.
        format.timeZone = TimeZone.getTimeZone("UTC")
        try {
            return format.parse(str_date)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
