/*
 * Runs a roughly 20-second countdown in the dialog: each one-second tick writes the shared count
 * to the text and decrements it, and when time runs out the text shows 0 and
 * MainActivity.repeatSOS is called again with the same dialog and counters.
 */
package com.ralrador.ralrador

import android.app.Dialog
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SosFailureCountdown(
        private val activity: MainActivity,
        private val count: Ref.IntRef,
        private val sosCountdownText: TextView,
        private val progressOverlay: View?,
        private val dialog: Dialog,
        private val sosSentCounter: Ref.IntRef
) : CountDownTimer(20200L, 1000L) {
    override fun onFinish() {
        activity.runOnUiThread {
            sosCountdownText.text = "0"
            // sosSentCounter is passed on unchanged here; RepeatSosCallback raises it and stops
            // retrying at 10.
            activity.repeatSOS(progressOverlay, dialog, sosSentCounter, count, sosCountdownText)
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
