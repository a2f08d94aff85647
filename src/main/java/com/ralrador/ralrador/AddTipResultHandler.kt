/*
 * Adapts MainActivity.addTipProcessResults to a function of (JSONObject, Int, Exception?), so it
 * can be passed where such a callback is expected; the constructor captures the overlay, activity
 * and dialog views, and each invoke forwards them along with the result, status and exception
 * unchanged.
 */
package com.ralrador.ralrador

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.json.JSONObject

class AddTipResultHandler(
    private val tipProgressOverlay: View,
    private val activity: MainActivity,
    private val dialogTitle: TextView,
    private val dialogButtonCancel: Button,
    private val dialogButtonShare: Button,
    private val editTextTip: EditText,
    private val clSharingLayout: ConstraintLayout
) : (JSONObject, Int, Exception?) -> Unit {
    override fun invoke(result: JSONObject, status: Int, exception: Exception?) {
        MainActivity.addTipProcessResults(
            tipProgressOverlay, activity, dialogTitle, dialogButtonCancel, dialogButtonShare,
            editTextTip, clSharingLayout, result, status, exception
        )
    }
}
