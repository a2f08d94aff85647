/*
 * Registers the app's notification channels with the system: init stores the NotificationManager
 * and creates an SOS channel, a default channel and a device channel. Channel creation runs only
 * on Android O and later; on older versions init just stores the manager. The helpers reach the
 * manager through a nullable field, so they do nothing until init has set it.
 */
package com.ralrador.ralrador.tools

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build

import com.ralrador.ralrador.R

object Notifications {

    private var notificationManager: NotificationManager? = null

    private fun createDeviceNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE keeps notifications on this channel from being shown or making
            // sound; private lockscreen visibility hides their content when the device is locked.
            val channel = NotificationChannel("WanderSaveDeviceChannel", "RalraDor Device",
                NotificationManager.IMPORTANCE_NONE)

            // Configure the notification channel.
            channel.lightColor = Color.BLUE
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            notificationManager?.createNotificationChannel(channel)
        }
    }

    private fun createNotificationChannel(name: String, visibleName: String, description: String) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Only the SOS channel ID gets high importance, so its notifications can pop up; the
            // other channel uses default importance, and both get lights and vibration.
            val importance = if (name == "ralrador.sos.service") {
                NotificationManager.IMPORTANCE_HIGH
            }
            else {
                NotificationManager.IMPORTANCE_DEFAULT
            }
            val channel = NotificationChannel(name, visibleName, importance)
            // Configure the notification channel.
            channel.description = description
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            notificationManager?.createNotificationChannel(channel)
        }

    }

    fun init(context: Context) {

        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create the SOS notification channel
        val name = context.getString(R.string.sos_channel)
        val description = context.getString(R.string.sos_channel_description)
        createNotificationChannel("ralrador.sos.service", name, description)

        // Create the default notification channel
        createNotificationChannel("ralrador", context.getString(R.string.app_name),
            context.getString(R.string.default_channel))

        // Create the device notification channel
        createDeviceNotificationChannel()
    }

}
