/*
 * Runs one SOS alert as a foreground service. onStartCommand either ends the alert or takes a code
 * from the intent or storage and starts the notification, location updates and, on request, the
 * conference call. alertCode and call are shared between these steps: the location callback posts
 * positions only while alertCode is set, and a call is joined only while call is null. endAlert
 * clears the stored and in-memory code, tells the server, stops updates and the call, and stops
 * the service; onDestroy repeats the cleanup of updates and call.
 */
package com.ralrador.ralrador

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service as Api
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.ConnectOptions
import com.twilio.voice.Voice

/**
 * Keeps the user's SOS alert running: a foreground notification with a cancel action, the
 * position sent to the alert while it runs and, when the alert asks for a call, the audio link
 * into the alert's conference. Started with extras "code" and "call"; a start carrying "stop"
 * ends the alert.
 */
class SOSAlertService : Service() {

    private val server by lazy { Server(this) }
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * The code of the alert being served; null before the first start and after endAlert.
     */
    private var alertCode: String? = null
    /**
     * Set by the Call.Listener in every live state and cleared on failure or disconnect; a
     * non-null value blocks a second join.
     */
    private var call: Call? = null

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            // Drops positions that arrive after endAlert has cleared the code.
            if (alertCode == null) return
            // The server adds each position of the user to their running alert's track.
            val params = hashMapOf("latitude" to location.latitude.toString(), "longitude" to location.longitude.toString())
            // A failed send is only logged; the position is not kept, and the next update sends a
            // fresh one.
            server.submitRequest(Api.USER_LOCATION, HttpMethodType.POST, params) { _, status, error ->
                if (error != null || status != 200) Log.w(TAG, "Alert location not sent: $status", error)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop check comes first, so a stop intent never puts the service in the foreground.
        if (intent?.getBooleanExtra(STOP, false) == true) {
            endAlert()
            return START_NOT_STICKY
        }
        // The system restarts a sticky service without an intent; the stored code names the alert.
        val code = intent?.getStringExtra("code") ?: DM.getAlertCode(this)
        // With no alert to serve, the service stops without ever going to the foreground.
        if (code.isNullOrEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Called on every start, even a repeat one, posting the same notification ID again. The
        // location and microphone types cover the position updates and the call.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // Only a new code starts updates, so a repeated start for the same alert does not request
        // them again.
        if (code != alertCode) {
            alertCode = code
            startLocationUpdates()
        }
        // After a sticky restart the intent is null, so the call is not rejoined then.
        if (intent?.getBooleanExtra("call", false) == true && call == null) joinConference(code)
        return START_STICKY
    }

    override fun onDestroy() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
        call?.disconnect()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // Request codes 2 and 1 keep the cancel and open intents apart, since both target
        // MainActivity.
        val cancel = PendingIntent.getActivity(
            this, 2,
            Intent(this, MainActivity::class.java).putExtra("cancel_sos", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val open = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, "ralrador.sos.service")
            .setSmallIcon(R.drawable.ic_sos_notification)
            .setContentTitle(getString(R.string.ralrador_emergency))
            .setContentText(getString(R.string.sos_alert_activated))
            .setColor(ContextCompat.getColor(this, R.color.ralrador))
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(R.drawable.ic_sos_24, getString(R.string.cancel_alert), cancel)
            .build()
    }

    private fun startLocationUpdates() {
        // Without fine location permission no positions are sent, but the alert and its
        // notification stay.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // Updates come every 30 s, or as often as every 10 s when other apps request positions.
        val request = LocationRequest.create().apply {
            interval = 30000L
            fastestInterval = 10000L
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    /** Opens the audio link into the alert's conference, where the contacts can listen in. */
    private fun joinConference(code: String) {
        val params = hashMapOf<String, Any>("id" to DM.getUserID(this), "room" to code)
        server.submitRequest(Api.TWILIO_TOKEN, HttpMethodType.GET, params) { response, _, _ ->
            val token = response.optString("token")
            // An empty token, or an alert ended or replaced while the token request ran, means no
            // connection is made.
            if (token.isEmpty() || code != alertCode) return@submitRequest
            val options = ConnectOptions.Builder(token).params(hashMapOf("alert" to code)).build()
            Voice.connect(this, options, object : Call.Listener {
                override fun onRinging(call: Call) { this@SOSAlertService.call = call }
                override fun onConnected(call: Call) { this@SOSAlertService.call = call }
                override fun onReconnecting(call: Call, callException: CallException) { this@SOSAlertService.call = call }
                override fun onReconnected(call: Call) { this@SOSAlertService.call = call }
                override fun onConnectFailure(call: Call, error: CallException) { this@SOSAlertService.call = null }
                override fun onDisconnected(call: Call, error: CallException?) { this@SOSAlertService.call = null }
            })
        }
    }

    /** Ends the alert here and on the server, then stops; the main screen drops its stop button. */
    private fun endAlert() {
        val code = alertCode ?: DM.getAlertCode(this)
        // The stored code is deleted before the server call, so a sticky restart finds no code and
        // stops.
        DM.deleteAlertCode(this)
        alertCode = null
        if (!code.isNullOrEmpty()) {
            // The local alert ends even if this request fails; the failure is only logged.
            server.submitRequest(Api.USER_ALERT, HttpMethodType.POST, hashMapOf("code" to code, "active" to "false")) { _, status, error ->
                if (error != null || status != 200) Log.w(TAG, "Alert $code not stopped on the server: $status", error)
            }
        }
        fusedLocationClient.removeLocationUpdates(locationCallback)
        call?.disconnect()
        call = null
        // REMOVE takes the ongoing notification away along with the foreground state.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        // Does nothing when no MainActivity instance is set.
        MainActivity.instance?.updateAlertState()
    }

    companion object {
        private const val TAG = "SOSAlertService"
        private const val NOTIFICATION_ID = 106
        /** The extra that ends the alert, sent by the app, its shake gesture and the server's push. */
        const val STOP = "stop"
    }
}
