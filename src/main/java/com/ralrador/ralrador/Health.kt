/*
 * Converts a JSON object into a HealthItem by copying flat text fields and reading disease and
 * country from a nested categories object, each defaulting to "Unknown".
 */
package com.ralrador.ralrador

import org.json.JSONObject

fun JSONObject.toHealthItem() : HealthItem {
    // optString without a fallback gives an empty string for a missing key.
    val source = optString("source")
    val url = optString("url")
    val title = optString("title")
    val description = optString("description")
    // The date is kept as the raw string, not parsed.
    val dateString = optString("date")
    val categories = optJSONObject("categories")
    val disease = categories?.optString("disease", "Unknown") ?: "Unknown"
    val country = categories?.optString("country", "Unknown") ?: "Unknown"

    return HealthItem().apply {
        this.url = url
        this.source = source
        this.title = title
        this.description = description
        this.date = dateString
        this.country = country
        this.disease = disease
    }
}
