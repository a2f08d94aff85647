/*
 * Runs the sign-up screen: it checks the form, then the network, gets a push-messaging token and
 * posts the form to the register service. On success it sends the user to the main screen or the
 * profile screen. A tap on register goes through validateFields, then Connectivity, then the token
 * step, which uses the cached token or fetches one from FirebaseMessaging asynchronously. After
 * that, doRegister submits the request, and processLoginResponse handles the reply on the
 * callback. Every method reads the binding, so none of the handlers may run before onCreate has
 * inflated it.
 */
package com.ralrador.ralrador

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import com.flaviofaria.kenburnsview.RandomTransitionGenerator
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.firebase.messaging.FirebaseMessaging
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.databinding.ActivityRegisterBinding
import com.ralrador.ralrador.tools.AnimationHelper
import com.ralrador.ralrador.tools.Connectivity
import com.ralrador.ralrador.tools.Validation
import com.ralrador.ralrador.tools.deleteAppData
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.logException
import com.ralrador.ralrador.tools.openUrl
import com.ralrador.ralrador.tools.restartApp
import com.ralrador.ralrador.tools.updateBackground
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Locale

class RegisterActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; using it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityRegisterBinding
    /**
     * Built only on first use, which is the first doRegister call, so just opening the screen
     * creates no Server.
     */
    private val server: Server by lazy { Server(this) }

    /**
     * Process the /register response.
     */
    private fun processLoginResponse(obj: JSONObject, resCode: Int, exception: Exception?) {
        // The overlay is hidden before the outcome is checked, so it comes down on success, on a
        // server error and on an exception alike.
        AnimationHelper.animateView(binding.registerProgressOverlay.progressOverlay, View.GONE, 0f, 500)

        if (exception == null) {
            // Falls back to the localized unknown_error text when the reply has no "message" key.
            val message = obj.optString("message", getString(R.string.unknown_error))
            if (resCode == HttpURLConnection.HTTP_OK) {
                // A 200 reply must carry a "data" object; getJSONObject throws JSONException when
                // it is absent or not an object.
                val data = obj.getJSONObject("data")
                DM.saveUserData(data, this)

                // The user goes straight to the main screen only when both gender and location are
                // non-empty; if either is missing, empty or a JSON null, the profile screen is
                // opened so it can be filled in.
                val nextActivity = if (!data.isNull("gender") && !data.isNull("location") && !data.getString("gender").isNullOrEmpty() && !data.getString("location").isNullOrEmpty()) {
                    MainActivity::class.java
                } else {
                    ProfileActivity::class.java
                }
                val myIntent = Intent(this, nextActivity)
                // CLEAR_TOP removes any activities above the target if it is already in the task;
                // finish() then takes this screen off the back stack.
                myIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(myIntent)
                finish()
            } else {
                // A non-200 reply shows the server's message, or the fallback from above.
                CustomDialog.showCustomDialog(this, getString(R.string.error), message, "OK")
            }
        } else {
            // Transport or parsing failures reach here; the dialog shows the exception's localized
            // text.
            CustomDialog.showCustomDialog(this, getString(R.string.error), exception.localizedMessage, "OK")
        }
    }

    /**
     * Request the server.
     */
    private fun doRegister(token: String?) {
        AnimationHelper.animateView(binding.registerProgressOverlay.progressOverlay, View.VISIBLE, 1f, 1200)

        // Sends the device locale as language_COUNTRY, for example "en_US".
        val language = Locale.getDefault().toString()
        // Names, email and both passwords are sent as typed, without trimming.
        val postParams = hashMapOf<String, Any>(
            "first_name" to binding.editTextFirstName.text.toString(),
            "last_name" to binding.editTextLastName.text.toString(),
            "language" to language,
            "email" to binding.editTextEmail.text.toString(),
            "password" to binding.editTextPassword.text.toString(),
            "role" to "user",
            "device_token" to (token ?: "")
        )
        // The reply comes back later on the callback; this method returns straight away.
        server.submitRequest(Service.REGISTER, HttpMethodType.POST, postParams) { data, resCode, exception ->
            processLoginResponse(data, resCode, exception)
        }

        // Save the FCM token for later use
        if (!token.isNullOrEmpty()) {
            // The token is stored as soon as the request is sent, whatever the reply, and only if
            // it is non-empty.
            DM.saveFcmToken(this, token)
        }
    }

    /**
     * Validate fields.
     */
    private fun validateFields(): Boolean {
        // First name
        if (binding.editTextFirstName.text.isNullOrBlank()) {
            CustomDialog.showCustomDialog(this,
                getString(R.string.error),
                getString(R.string.please_enter_first_name),
                "OK"
            )
            return false
        }

        // Last name
        if (binding.editTextLastName.text.isNullOrBlank()) {
            CustomDialog.showCustomDialog(this,
                getString(R.string.error),
                getString(R.string.please_enter_last_name),
                "OK"
            )
            return false
        }

        // Email
        if (binding.editTextEmail.text.isNullOrBlank()) {
            CustomDialog.showCustomDialog(this,
                getString(R.string.error),
                getString(R.string.email_required),
                "OK"
            )
            return false
        }
        if (!Validation.isValidEmail(binding.editTextEmail.text.toString())) {
            CustomDialog.showCustomDialog(this,
                getString(R.string.error),
                getString(R.string.email_not_valid),
                "OK"
            )
            return false
        }

        // Password
        if (binding.editTextPassword.text.isNullOrEmpty()) {
            CustomDialog.showCustomDialog(this,
                getString(R.string.error),
                getString(R.string.password_required),
                "OK"
            )
            return false
        }

        // Password 2
        if (binding.editTextPassword2.text.isNullOrEmpty()) {
            CustomDialog.showCustomDialog(this,
                getString(R.string.error),
                getString(R.string.please_confirm_password),
                "OK"
            )
            return false
        }

        // Password confirmation
        val password = binding.editTextPassword.text.toString()
        val confirmPassword = binding.editTextPassword2.text.toString()
        // An exact, case-sensitive match: "abc" and "abc " are treated as different.
        if (password != confirmPassword) {
            CustomDialog.showCustomDialog(this,
                getString(R.string.error),
                getString(R.string.passwords_dont_match),
                "OK"
            )
            return false
        }

        return true
    }

    /**
     * Login clicked.
     */
    fun login(@Suppress("UNUSED_PARAMETER") view: View) {
        val myIntent = Intent(this, LoginActivity::class.java)
        // With SINGLE_TOP, an existing LoginActivity on top gets the intent in onNewIntent instead
        // of being rebuilt. This screen is not finished.
        myIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(myIntent)
    }

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Let the window extend beyond the screen edges
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Each random pan-and-zoom of the background lasts 30000 ms, easing in and out.
        binding.imageViewBackground.setTransitionGenerator(
            RandomTransitionGenerator(30000, AccelerateDecelerateInterpolator())
        )
    }

    /**
     * Called every time we get back to this activity.
     */
    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so the background is refreshed each time the
        // screen comes back.
        binding.imageViewBackground.updateBackground()
    }

    /**
     * Open 'Unsplash'.
     */
    fun openUnsplash(@Suppress("UNUSED_PARAMETER") v: View) {
        openUrl("https://unsplash.com/")
    }

    /**
     * Register clicked.
     */
    fun register(view: View) {
        // Logged before validation, so failed attempts are counted too.
        logEvent("register")

        if (validateFields()) {
            if (!Connectivity.isConnected(view.context)) {
                CustomDialog.showCustomDialog(this,
                    getString(R.string.network_error),
                    getString(R.string.not_online),
                    "OK"
                )
            } else {
                // If we already have the FCM token, use it
                val fcmToken = DM.getFcmToken(this)
                // Reuses the cached token when there is one; otherwise doRegister runs only once
                // the Firebase token task completes.
                if (fcmToken.isNullOrEmpty()) {
                    // Need to fetch the FCM token first
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        try {
                            // task.result throws RuntimeExecutionException when the token task
                            // failed, which sends control to the first catch.
                            doRegister(if (task.isComplete) task.result else "")
                        } catch (e: RuntimeExecutionException) {
                            // Fetching the token failed: clear the app data and restart
                            Log.e("Register", "Register error", e)
                            logException(e)
                            // On a failed token fetch the app's data is deleted and the app
                            // restarted, rather than showing an error.
                            deleteAppData()
                            restartApp(100)
                        } catch (e: Exception) {
                            logException(e)
                            Log.e("Register", "Register error", e)
                            CustomDialog.showCustomDialog(this,
                                getString(R.string.error),
                                e.localizedMessage,
                                "OK"
                            )
                        }
                    }
                } else {
                    doRegister(fcmToken)
                }
            }
        }
    }

    /**
     * Show terms.
     */
    @Suppress("UNUSED_PARAMETER")
    fun terms(view: View) {
        // Opens the terms address from the termsURL string resource in whatever app handles
        // ACTION_VIEW.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.termsURL))))
    }

    companion object
}
