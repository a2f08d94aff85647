package com.ralrador.ralrador

import android.app.Dialog
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Callback from [MainActivity.repeatSOS]
 * @param dialog The confirmation dialog showing countdown
 * @param activity The [MainActivity]
 * @param sosSentCounter How often the SOS has been resent; retrying stops once it reaches 10
 * @param count Seconds left in the countdown, set back to 20 before each retry
 * @param sosCountdownText The [TextView] showing the countdown in the dialog
 * @param progressOverlay The progress overlay
 */
internal class RepeatSosCallback(
        private val dialog: Dialog,
        private val activity: MainActivity,
        private val sosSentCounter: Ref.IntRef,
        private val count: Ref.IntRef,
        private val sosCountdownText: TextView,
        private val progressOverlay: View?
) : (Boolean) -> Unit {
    override fun invoke(hasSuccess: Boolean) {
        if (hasSuccess) {
            dialog.dismiss()
            activity.showSOSSuccess()
        } else {
            // Stops at exactly 10; because it rises by one per failure from its starting value, it
            // cannot skip past 10 unless it started above it.
            if (sosSentCounter.element == 10) {
                // Gives up: resets the device and closes the dialog without showing the failure
                // message.
                activity.device.writeReset(RepeatSosIntNoop)
                dialog.dismiss()
            } else {
                sosSentCounter.element++
                count.element = 20
                // Stored on the activity so the countdown's onFinish can cancel it.
                activity.sosCountdownTimer = RepeatSosCountdown(
                        activity,
                        count,
                        sosCountdownText,
                        progressOverlay,
                        dialog,
                        sosSentCounter)
                activity.sosCountdownTimer?.start()
            }
        }
    }
}
