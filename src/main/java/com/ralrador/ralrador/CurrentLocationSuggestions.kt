/*
 * Hides the loading indicator and shows a suggestion through processLocationDetails, or hides the
 * info layout.
 */
package com.ralrador.ralrador

import android.view.View
import org.json.JSONObject

suspend fun MainActivity.applyLocationSuggestion(suggestion: JSONObject)
{
    binding.loadingIndicator.visibility = View.GONE
    processLocationDetails(suggestion, true)
}

suspend fun MainActivity.hideSuggestionInfoLayout()
{
    hideInfoLayout()
}
