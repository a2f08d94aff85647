package com.ralrador.ralrador

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.json.JSONObject

/**
 * Same shape as AddTipResultHandler: a function object over (JSONObject, Int, Exception?) that
 * keeps the dialog views for the shared result processor.
 */
class AddSuggestionResultHandler(
    private val tipProgressOverlay: View,
    private val activity: MainActivity,
    private val dialogTitle: TextView,
    private val dialogButtonCancel: Button,
    private val dialogButtonShare: Button,
    private val editTextTip: EditText,
    private val clSharingLayout: ConstraintLayout
) : (JSONObject, Int, Exception?) -> Unit {
    /**
     * Passes the captured views plus the result, status and exception straight through; any change
     * in handling belongs in the shared processor.
     */
    override fun invoke(result: JSONObject, status: Int, exception: Exception?) {
        // Uses addTipProcessResults, the same processor as AddTipResultHandler, so a suggestion
        // result updates the same dialog views exactly as a tip result does.
        MainActivity.addTipProcessResults(
            tipProgressOverlay, activity, dialogTitle, dialogButtonCancel, dialogButtonShare,
            editTextTip, clSharingLayout, result, status, exception
        )
    }
}
