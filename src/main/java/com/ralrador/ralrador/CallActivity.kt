/*
 * Runs one voice call. onCreate wires the hang-up and speaker buttons and, for the assist line,
 * first asks Billing about the subscription. connect makes sure RECORD_AUDIO is granted, asking
 * with request code 300 if it is not. startCall then fetches a token from the server for a room
 * and passes it to Voice.connect. CallListener holds the live Call in the call field so the
 * hang-up button and onDestroy can end it, mirrors each call state in the status text, and closes
 * the screen on disconnect.
 */
package com.ralrador.ralrador

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.tools.Billing
import com.ralrador.ralrador.tools.logEvent
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.ConnectOptions
import com.twilio.voice.Voice

/**
 * A voice call through the app: with extra "assist" the paid assistance line (without a subscription
 * the paywall opens instead), calling back the user's verified "number". The call ends with the
 * hang-up button or from the far side.
 */
class CallActivity : AppCompatActivity() {
    /**
     * Lazy, so the Server is built on first use with this activity as its context.
     */
    private val server: Server by lazy { Server(this) }
    private val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    private lateinit var status: TextView
    /**
     * Null until CallListener reports ringing or connected, and null again after a failure or a
     * disconnect; hang-up and onDestroy act only when it is set.
     */
    private var call: Call? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        status = findViewById(R.id.textViewStatus)
        // If the token request is still pending, finish() makes its callback see isFinishing, so
        // it does not connect.
        findViewById<ImageButton>(R.id.imageButtonHangup).setOnClickListener {
            call?.disconnect()
            finish()
        }
        findViewById<ImageButton>(R.id.imageButtonSpeaker).setOnClickListener {
            // Toggles the device-wide speakerphone state held by AudioManager, not a per-call
            // setting.
            audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
        }
        // Ordinary calls go straight to the permission check; only the assist line waits for
        // Billing's answer.
        if (!intent.getBooleanExtra("assist", false)) return connect()
        // The paid line, as dial and SMS on the assist screen: a grace period counts as no subscription.
        Billing.checkSubscription(this, object : Billing.SubscriptionListener {
            override fun hasSubscription(hasSub: Boolean, expired: Boolean) {
                // Only hasSub true with expired false connects; any other answer opens the paywall
                // and closes this screen.
                if (hasSub && !expired) return connect()
                startActivity(Intent(this@CallActivity, PaywallActivity::class.java))
                finish()
            }
        })
    }

    private fun connect() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startCall()
        } else {
            // The answer arrives in onRequestPermissionsResult under the same request code 300.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 300)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial, or an empty result when the request is cancelled (firstOrNull gives null),
        // finishes the screen instead of calling without a microphone.
        if (requestCode == 300 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCall() else finish()
    }

    override fun onDestroy() {
        // Ends a call that is still live when the activity is destroyed, so the audio does not
        // outlive the screen.
        call?.disconnect()
        super.onDestroy()
    }

    private fun startCall() {
        // A missing number becomes an empty string; on the assist line it is still sent as a call
        // parameter, but it is not the room.
        val number = intent.getStringExtra("number") ?: ""
        val assist = intent.getBooleanExtra("assist", false)
        logEvent(if (assist) "assist_app_call" else "app_call")
        status.setText(R.string.connecting_audio_link)
        // The room is "assist" for the assist line and the number otherwise; for example, number
        // "+15550100" with assist false gives room "+15550100".
        val params = hashMapOf<String, Any>("id" to DM.getUserID(this), "room" to if (assist) "assist" else number)
        server.submitRequest(Service.TWILIO_TOKEN, HttpMethodType.GET, params) { response, _, _ ->
            val token = response.optString("token")
            // optString gives "" for an absent key, so a response without a token also ends here,
            // as does a screen that is already closing.
            if (token.isEmpty() || isFinishing) {
                status.setText(R.string.connection_failed)
                return@submitRequest
            }
            // The assist flag travels as the text "true" or "false".
            val options = ConnectOptions.Builder(token)
                .params(hashMapOf("number" to number, "assist" to assist.toString()))
                .build()
            Voice.connect(this, options, CallListener())
        }
    }

    private inner class CallListener : Call.Listener {
        override fun onRinging(call: Call) {
            // Stored already at ringing, so hang-up can cancel a call that has not connected yet.
            this@CallActivity.call = call
        }

        override fun onConnected(call: Call) {
            this@CallActivity.call = call
            status.setText(R.string.audio_link_established)
        }

        override fun onReconnecting(call: Call, callException: CallException) {
            status.setText(R.string.reestablishing_audio_link)
        }

        override fun onReconnected(call: Call) {
            status.setText(R.string.audio_link_reestablished)
        }

        override fun onConnectFailure(call: Call, error: CallException) {
            this@CallActivity.call = null
            // The screen stays open with the failure text; only onDisconnected closes it.
            status.setText(R.string.connection_failed)
        }

        override fun onDisconnected(call: Call, error: CallException?) {
            this@CallActivity.call = null
            // Any disconnect closes the screen: from the far side, after a network loss, or after
            // hang-up.
            finish()
        }
    }
}
