/*
 * Logs a user in with e-mail and password. login checks the form in order (empty e-mail, invalid
 * e-mail, empty password), shows only the first problem, and stops before any request when
 * offline. The push token comes from DM when one is stored; otherwise it is fetched first, so
 * doLogin may run later from that fetch's callback. doLogin sends the request. On success,
 * loggedIn stores the user and chooses the next screen from the returned profile.
 */
package com.ralrador.ralrador

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.tools.AnimationHelper
import com.ralrador.ralrador.tools.Connectivity
import com.ralrador.ralrador.tools.Validation
import com.ralrador.ralrador.tools.logEvent
import org.json.JSONObject

/**
 * Log-in with e-mail and password. Links to registration and the password reset; after a
 * successful log-in the first-run screens follow where they are still due, then the main screen.
 */
class LoginActivity : AppCompatActivity() {
    private val server: Server by lazy { Server(this) }
    private lateinit var editTextEmail: EditText
    private lateinit var editTextPassword: EditText
    /**
     * Covers the form while a log-in request is outstanding.
     */
    private lateinit var progressOverlay: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        editTextEmail = findViewById(R.id.editTextEmail)
        editTextPassword = findViewById(R.id.editTextPassword)
        progressOverlay = findViewById(R.id.login_progress_overlay)
    }

    /** Log-in clicked. */
    fun login(@Suppress("UNUSED_PARAMETER") view: View) {
        logEvent("login")
        val email = editTextEmail.text.toString().trim()
        val password = editTextPassword.text.toString()
        // Only the first failing check is reported; for example, an empty e-mail never reaches the
        // format check.
        val problem = when {
            email.isEmpty() -> R.string.email_required
            !Validation.isValidEmail(email) -> R.string.email_not_valid
            password.isEmpty() -> R.string.password_required
            else -> null
        }
        if (problem != null) {
            CustomDialog.showCustomDialog(this, getString(R.string.error), getString(problem), "OK")
            return
        }
        // No request is made offline, and the typed values stay in the form.
        if (!Connectivity.isConnected(this)) {
            CustomDialog.showCustomDialog(this, getString(R.string.network_error), getString(R.string.not_online), "OK")
            return
        }
        // The push token goes with the log-in, as with registration; a failed fetch sends none.
        val fcmToken = DM.getFcmToken(this)
        if (fcmToken.isNullOrEmpty()) {
            // doLogin runs when the task completes; a failed fetch or a null result logs in with
            // an empty token.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                doLogin(email, password, if (task.isSuccessful) task.result ?: "" else "")
            }
        } else {
            doLogin(email, password, fcmToken)
        }
    }

    private fun doLogin(email: String, password: String, token: String) {
        AnimationHelper.animateView(progressOverlay, View.VISIBLE, 1f, 1200)
        val params = hashMapOf("email" to email, "password" to password, "device_token" to token)
        server.submitRequest(Service.LOGIN, HttpMethodType.POST, params) { json, status, error ->
            AnimationHelper.animateView(progressOverlay, View.GONE, 0f, 500)
            if (error == null && status == 200) {
                // The token is saved only after the server accepted the log-in, so the next log-in
                // reuses it without a fetch.
                if (token.isNotEmpty()) DM.saveFcmToken(this, token)
                // getJSONObject throws if a 200 answer has no object under "data".
                loggedIn(json.getJSONObject("data"))
            } else {
                CustomDialog.showCustomDialog(this, getString(R.string.error),
                    error?.localizedMessage ?: json.optString("message", getString(R.string.unknown_error)), "OK")
            }
        }
    }

    /** Stores the user as registration does and opens the next screen due. */
    private fun loggedIn(data: JSONObject) {
        DM.saveUserData(data, this)
        // Background location updates start only after the user data has been saved.
        RalraDorApplication.getInstance(this).requestBgLocationUpdates()
        val next = when {
            // A null or empty gender or location sends the user to the profile first; a complete
            // profile goes on to the intro if it has not been shown yet, and otherwise to the main
            // screen.
            data.isNull("gender") || data.isNull("location") || data.optString("gender").isEmpty() || data.optString("location").isEmpty() -> ProfileActivity::class.java
            !DM.hasIntroBeenDisplayed(this) -> IntroActivity::class.java
            else -> MainActivity::class.java
        }
        // CLEAR_TOP plus finish leaves no log-in screen to return to with back.
        startActivity(Intent(this, next).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /** Register clicked. */
    fun register(@Suppress("UNUSED_PARAMETER") view: View) {
        // Registration opens on top, leaving this screen in place to return to.
        startActivity(Intent(this, RegisterActivity::class.java))
    }

    /** Forgot password clicked. */
    fun forgotPassword(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(this, ForgotPasswordActivity::class.java))
    }
}
