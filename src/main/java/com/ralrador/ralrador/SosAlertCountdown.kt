/*
 * Runs a roughly ten-second countdown in the SOS dialog: each one-second tick writes the shared
 * count to the text and lowers it, and the finish sends the SOS through MainActivity.sendSOS,
 * whose result SosAlertFinishCallback turns into a success or failure message before dismissing
 * the dialog.
 */
package com.ralrador.ralrador

import android.app.Dialog
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.TextView
import com.ralrador.ralrador.tools.logException
import kotlin.jvm.internal.Ref

class SosAlertCountdown(
        private val activity: MainActivity,
        private val count: Ref.IntRef,
        private val sosCountdownText: TextView,
        private val progressOverlay: View?,
        private val dialog: Dialog
) : CountDownTimer(10150L, 1000L) {
    override fun onFinish() {
        activity.runOnUiThread {
            // Any exception while sending is logged and not rethrown.
            try {
                // Cancels whatever timer the activity currently holds.
                activity.sosCountdownTimer?.cancel()
                sosCountdownText.text = "0"

                activity.sendSOS(progressOverlay, SosAlertFinishCallback(activity, dialog))
            } catch (ex: Exception) {
                activity.logException(ex)
                Log.e("MainActivity", "Countdown error Error", ex)
            }
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        activity.runOnUiThread {
            Log.i("MainActivity", "SOS alert in ${count.element} seconds...")
            Log.i("MainActivity", "SOS alert in $millisUntilFinished milliseconds...")
            sosCountdownText.text = count.element.toString()
            count.element--
        }
    }
}
