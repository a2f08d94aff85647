package com.ralrador.ralrador

import android.app.Dialog

/**
 * Callback from [MainActivity.sendSOS]
 * @param activity The [MainActivity]
 * @param dialog The SOS alert confirmation dialog
 */
internal class SosAlertSendCallback(
        private val activity: MainActivity,
        private val dialog: Dialog
) : (Boolean) -> Unit {
    /**
     * Both branches dismiss the dialog, so it always closes whatever the result.
     */
    override fun invoke(hasSuccess: Boolean) {
        if (hasSuccess) {
            activity.showSOSSuccess()
            dialog.dismiss()
        } else {
            activity.showSOSFailure()
            dialog.dismiss()
        }
        // Cleared after dismissal so a later SOS starts with no stale dialog reference.
        activity.sosAlertDialog = null
    }
}
