package com.ralrador.ralrador

import android.app.Dialog

/**
 * Callback for [MainActivity.sendSOS] when the SOS alert countdown finishes
 * @param activity The [MainActivity]
 * @param dialog The SOS alert confirmation dialog
 */
internal class SosAlertFinishCallback(private val activity: MainActivity, private val dialog: Dialog) : (Boolean) -> Unit {
    override fun invoke(hasSuccess: Boolean) {
        // Both branches dismiss the dialog, so it always closes once the SOS result is known.
        if (hasSuccess) {
            activity.showSOSSuccess()
            dialog.dismiss()
        } else {
            activity.showSOSFailure()
            dialog.dismiss()
        }
        // Cleared last, after the dialog is dismissed, so the activity no longer holds a closed
        // dialog.
        activity.sosAlertDialog = null
    }
}
