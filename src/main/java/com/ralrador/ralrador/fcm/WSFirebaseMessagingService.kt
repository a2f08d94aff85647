/*
 * Turns incoming Firebase Cloud Messaging pushes into app actions and keeps the backend's copy of
 * this device's push token current. A data message whose "type" matches a known value goes to one
 * handler; the handler either starts an activity at once, calls into the application object,
 * schedules a stop of the SOS alert service, or posts a notification. Anything not handled that
 * way falls back to a plain notification built from the notification payload. Token refreshes are
 * always stored locally, but are only posted to the server when the user is logged in.
 */
package com.ralrador.ralrador.fcm

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.SOSAlertService
import com.ralrador.ralrador.TrackerActivity
import com.ralrador.ralrador.RalraDorApplication
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.DevicePreferences
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.tools.logEvent
import org.json.JSONObject

class WSFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "WSFbMessagingService"

        /**
         * Intent extra keys and the remote-config topic name; the REMOTE_TYPE_* values below are
         * compared exactly against the "type" field of the data payload, so a backend type string
         * must match one of them to be handled.
         */
        private const val ADVISORIES_EXTRA = "advisories"
        private const val GO_TO_HEALTH_FRAGMENT = "health"
        private const val NATURAL_DISASTER_EXTRA = "natural_disaster"
        private const val NOTIFICATION_KEY = "Notification"
        private const val REMOTE_CONFIG_TOPIC = "REMOTE_CONFIG"

        private const val REMOTE_TYPE_ADVISORIES = "advisories"
        private const val REMOTE_TYPE_HEALTH = "health"
        private const val REMOTE_TYPE_NATURAL_DISASTER = "natural_disaster"
        private const val REMOTE_TYPE_EMERGENCY = "emergency"
        private const val REMOTE_TYPE_EMERGENCY_OFF = "emergency_off"
        private const val REMOTE_TYPE_REMOTE_CONFIG = "remote_config"
        private const val REMOTE_TYPE_USER_TRACKING = "user_tracking"
        private const val REMOTE_TYPE_SOS = "sos"
        private const val REMOTE_TYPE_EMERGENCY_CONTACT = "emergency_contact"
        private const val REMOTE_TYPE_CALL_REQUEST = "call_request"
    }
    /**
     * Both helpers are lazy and used only by sendRegistrationToServer, so a service that only
     * receives messages never builds them.
     */
    private val server by lazy { Server(this) }
    private val dm by lazy { DevicePreferences(this) }

    /**
     * Opens MainActivity at once rather than posting a notification; NEW_TASK is required because
     * the activity is started from a service context.
     */
    private fun handleAdvisoriesMessage() {
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        notificationIntent.putExtra(ADVISORIES_EXTRA, true)
        notificationIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
        )
        startActivity(notificationIntent)

    }

    /**
     * Clears the locally stored alert code, then asks SOSAlertService to stop through an
     * RTC_WAKEUP alarm set 100 ms ahead, so the stop intent is delivered with the device woken.
     */
    private fun handleEmergencyOffMessage() {
        Log.w(TAG, "EMERGENCY OFF REQUEST")

        // With the code gone, a later call_request carrying the old code no longer matches in
        // handleCallRequestMessage and opens the tracker instead.
        DM.deleteAlertCode(this)

        val alarmIntent = Intent(this, SOSAlertService::class.java)
        alarmIntent.putExtra("stop", true)

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Request code 0 with FLAG_UPDATE_CURRENT means a repeated emergency_off reuses and
        // updates the same pending intent rather than adding a second one.
        val alarmPendingIntent = PendingIntent.getService(
                this,
                0,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 100,
                alarmPendingIntent
        )


    }

    /**
     * Raises an SOS for this device through the application object; the message's data fields are
     * not read.
     */
    private fun handleEmergencyMessage() {
        Log.w(TAG, "EMERGENCY REQUEST")

        val application = RalraDorApplication.getInstance(this)

        application.sendSOS()
    }

    /**
     * Does nothing while MainActivity.INSTANCE holds a live activity; the health screen is opened
     * only when INSTANCE is null or its get() returns null.
     */
    private fun handleHealthMessage() {
        if (MainActivity.INSTANCE?.get() != null) {
            return
        }

        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.putExtra(GO_TO_HEALTH_FRAGMENT, true)
        notificationIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
        )
        startActivity(notificationIntent)
    }

    private fun handleNaturalDisaster() {
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        notificationIntent.putExtra(NATURAL_DISASTER_EXTRA, true)
        notificationIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
        )
        startActivity(notificationIntent)
    }

    private fun handleRemoteConfigMessage() {
        val application = RalraDorApplication.getInstance(this)

        application.fetchRemoteConfig()
    }

    /**
     * The alert code comes from the "alert" key here, not "alert_code" as in the SOS and tracking
     * handlers. If it equals this device's stored, non-empty alert code, the call is for our own
     * alert and MainActivity opens with sos_call and call_type. For example, stored "A1" and alert
     * "A1" open MainActivity, while a null stored code or alert "B2" open TrackerActivity with the
     * code.
     */
    private fun handleCallRequestMessage(message: RemoteMessage) {
        val code = message.data["alert"]
        val callType = message.data["call_type"]
        val notificationText = resources.getString(R.string.emergency_call, message.data["name"])

        var notificationIntent = Intent(applicationContext, MainActivity::class.java)
        notificationIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )

        val codeFromPrefs = DM.getAlertCode(this)
        notificationIntent.putExtra("code", code)
        if (!codeFromPrefs.isNullOrEmpty() && codeFromPrefs == code) {
            notificationIntent.putExtra("sos_call", true)
            notificationIntent.putExtra("call_type", callType)
        } else {
            // Someone else's alert: the tracker opens on it.
            notificationIntent = Intent(applicationContext, TrackerActivity::class.java)
                .putExtra("code", code).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Posted on the same channel with the same id, 101, as handleSOSMessage, so a call request
        // notification and an SOS notification replace each other. When both target
        // TrackerActivity with request code 0, they share one pending intent, and
        // FLAG_UPDATE_CURRENT gives it the latest code.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder = NotificationCompat.Builder(this, "ralrador.sos.service")
            .setSmallIcon(R.drawable.ic_sos_notification)
            .setContentTitle(getString(R.string.ralrador_emergency))
            .setContentText(notificationText)
            .setColor(ContextCompat.getColor(this, R.color.ralrador))
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.notify(101, notificationBuilder.build())
    }

    /**
     * Tells the user they were added as someone's emergency contact; tapping opens MainActivity
     * with no extras.
     */
    private fun handleEmergencyContactMessage(message: RemoteMessage) {
        val notificationText =
                resources.getString(R.string.emergency_contact_notification, message.data["name"])

        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        notificationIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )

        // Request code 102, as the notification id: a call request's pending intent for the same
        // activity (request code 0) keeps its extras.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 102, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder = NotificationCompat.Builder(this, "ralrador")
                .setSmallIcon(R.drawable.ic_emergency_contact_notification)
                .setContentTitle(getString(R.string.emergency_contact))
                .setContentText(notificationText)
                .setColor(ContextCompat.getColor(this, R.color.ralrador))
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
                .setContentIntent(pendingIntent)

        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.notify(102, notificationBuilder.build())
    }

    /**
     * Alerts the user to another person's SOS; tapping opens TrackerActivity on that alert's code.
     * A missing "alert_code" puts a null extra.
     */
    private fun handleSOSMessage(message: RemoteMessage) {
        val code = message.data["alert_code"]
        val notificationText =
            resources.getString(R.string.emergency_notification, message.data["name"])
        val notificationIntent = Intent(applicationContext, TrackerActivity::class.java)
        notificationIntent.putExtra("code", code)
        notificationIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )

        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder = NotificationCompat.Builder(this, "ralrador.sos.service")
            .setSmallIcon(R.drawable.ic_sos_notification)
            .setContentTitle(getString(R.string.ralrador_emergency))
            .setContentText(notificationText)
            .setColor(ContextCompat.getColor(this, R.color.ralrador))
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.notify(101, notificationBuilder.build())
    }

    /**
     * Opens the tracker immediately. Latitude and longitude are passed on as the raw strings from
     * the payload, unparsed and null when absent.
     */
    private fun handleUserTrackingMessage(message: RemoteMessage) {
        val code = message.data["alert_code"]
        val latitude = message.data["lat"]
        val longitude = message.data["lng"]
        val notificationIntent = Intent(applicationContext, TrackerActivity::class.java)
        notificationIntent.putExtra("code", code)
        notificationIntent.putExtra("latitude", latitude)
        notificationIntent.putExtra("longitude", longitude)
        notificationIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
        startActivity(notificationIntent)
    }

    /**
     * The device-token response is only logged, with any error attached; a failed upload is not
     * retried here.
     */
    private fun processDeviceUpdateResult(
        result: JSONObject?,
        status: Int,
        error: Exception?
    ) {
        Log.w(TAG, "device update response $status $result", error)
    }

    /**
     * Fallback for pushes not handled as typed data messages; the title defaults to "RalraDor"
     * when null or blank. This notification always uses id 1, so each new one replaces the
     * previous one.
     */
    private fun sendNotification(title: String?, messageBody: String?) {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra(NOTIFICATION_KEY, messageBody)
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        val flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, flags)

        val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, "ralrador")
                .setSmallIcon(R.drawable.ic_ralrador_notification)
                .setContentTitle(if (title.isNullOrBlank()) "RalraDor" else title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
                .setColor(ContextCompat.getColor(this, R.color.ralrador))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.notify(1, notificationBuilder.build())
    }

    /**
     * Sends this device's FCM registration token to the backend.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String) {
        // device_id comes from DevicePreferences, so the backend ties the token to this device.
        // onNewToken is the only caller, so a token that failed to upload is sent again only on
        // the next refresh.
        Log.w(TAG, "Updating device token $token")

        val params: Map<String, Any> = hashMapOf(
                "device_id" to dm.deviceId,
                "device_token" to token
        )

        server.submitRequest(Service.USER_DEVICE, HttpMethodType.POST, params) { json, status, error ->
            processDeviceUpdateResult(json, status, error)
        }
    }

    /**
     * Typed data is tried first, and a handled type returns early, so a push carrying both a known
     * type and a notification payload produces only the typed action. With {"type":"foo"} and a
     * body, the unknown type falls through to sendNotification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "FROM : ${remoteMessage.from}")

        if (remoteMessage.data.isNotEmpty()) {

            Log.d(TAG, "Message data : ${remoteMessage.data}")

            if (handleRemoteMessageWithData(remoteMessage)) {
                return
            }
        }

        // A notification payload with a null or empty body is dropped silently.
        remoteMessage.notification?.let { notification ->
            if (!notification.body.isNullOrEmpty()) {
                logEvent("Notification")

                Log.d(TAG, "Message body : ${notification.body}")
                sendNotification(notification.title, notification.body)
            }
        }
    }

    /**
     * Returns true only when a known type was dispatched. A missing or blank type returns false
     * before any event is logged; an unknown type is logged as "Notification_<type>" before
     * returning false.
     */
    private fun handleRemoteMessageWithData(remoteMessage: RemoteMessage): Boolean {
        val messageType = remoteMessage.data["type"]
        if (messageType.isNullOrBlank()) {
            return false
        }

        logEvent("Notification_$messageType")

        when (messageType) {
            REMOTE_TYPE_ADVISORIES -> {
                handleAdvisoriesMessage()
            }
            REMOTE_TYPE_HEALTH -> {
                handleHealthMessage()
            }
            REMOTE_TYPE_NATURAL_DISASTER -> {
                handleNaturalDisaster()
            }
            REMOTE_TYPE_EMERGENCY -> {
                handleEmergencyMessage()
            }
            REMOTE_TYPE_EMERGENCY_OFF -> {
                handleEmergencyOffMessage()
            }
            REMOTE_TYPE_REMOTE_CONFIG -> {
                handleRemoteConfigMessage()
            }
            REMOTE_TYPE_USER_TRACKING -> {
                handleUserTrackingMessage(remoteMessage)
            }
            REMOTE_TYPE_SOS -> {
                handleSOSMessage(remoteMessage)
            }
            REMOTE_TYPE_EMERGENCY_CONTACT -> {
                handleEmergencyContactMessage(remoteMessage)
            }
            REMOTE_TYPE_CALL_REQUEST -> {
                handleCallRequestMessage(remoteMessage)
            }
            else -> {
                Log.w(TAG, "Unknown message type $messageType $this")
                return false
            }
        }

        return true
    }

    /**
     * An empty token is ignored. Any other token is saved even when logged out, but it is sent and
     * the topic subscribed only for a logged-in user.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")

        if (token.isEmpty()) {
            return
        }

        DM.saveFcmToken(this, token)

        if (DM.isLoggedIn(this)) {
            sendRegistrationToServer(token)
            // Subscribing on every token refresh while logged in keeps this device on the
            // remote-config topic.
            FirebaseMessaging.getInstance().subscribeToTopic(REMOTE_CONFIG_TOPIC)
        }
    }
}
