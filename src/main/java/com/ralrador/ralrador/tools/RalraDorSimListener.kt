/*
 * Reacts to any broadcast it receives by reading the current SIM state from TelephonyManager,
 * without checking the intent's action or extras. Only an absent SIM produces user-visible output:
 * a single auto-cancelling notification that opens NumberVerificationActivity. Every other state,
 * including unknown and unlisted ones, is only logged.
 */
package com.ralrador.ralrador.tools

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.ralrador.ralrador.NumberVerificationActivity
import com.ralrador.ralrador.R

class RalraDorSimListener : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("RalraDorSimListener", "New sim detected")

        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simState = telephony.simState
        // The state is queried when the broadcast arrives, so it can differ from the state that
        // triggered the broadcast.
        when(simState)
        {
            TelephonyManager.SIM_STATE_ABSENT -> {
                Log.w("RalraDorSimListener", "Sim State Absent")

                val text = context.getString(R.string.new_sim_card_detected)
                val clickIntent = Intent(context.applicationContext, NumberVerificationActivity::class.java)
                // A receiver context is not an activity, so starting an activity from this intent
                // needs a new task.
                clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated
                // events. FLAG_IMMUTABLE is required when targeting Android 12 or later.
                val pending = PendingIntent.getActivity(context.applicationContext, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // Posts on the "ralrador.sos.service" channel, which must already exist on
                // Android 8 and later or the notification is dropped.
                val builder = NotificationCompat.Builder(context.applicationContext, "ralrador.sos.service")
                    .setSmallIcon(R.drawable.ic_ralrador_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(text)
                    .setColor(context.resources.getColor(R.color.ralrador))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(pending)

                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The fixed id 104 replaces any earlier notification from this receiver instead of
                // stacking a new one.
                notificationManager.notify(104, builder.build())
            }
            TelephonyManager.SIM_STATE_READY -> {
                Log.w("RalraDorSimListener", "Sim State ready")
            }
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> {
                Log.w("RalraDorSimListener", "Sim State network locked")
            }
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> {
                Log.w("RalraDorSimListener", "Sim State pin required")
            }
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> {
                Log.w("RalraDorSimListener", "Sim State puk required")
            }
            TelephonyManager.SIM_STATE_UNKNOWN -> {
                Log.w("RalraDorSimListener", "Sim State unknown")
            }
            else -> {
                Log.w("RalraDorSimListener", "Sim State not handled $simState")
            }
        }
    }

    companion object {

    }
}
