/*
 * Sends a password-reset request for the typed email and reports the result. submit checks its
 * inputs first: a blank email stops silently, and an offline device gets a network dialog.
 * Otherwise it fades in a progress overlay and posts the email through Server. The callback hides
 * the overlay, then shows an error dialog on an exception or a non-200 status, or on 200 shows a
 * long toast and closes the screen.
 */
package com.ralrador.ralrador

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.databinding.ActivityForgotPasswordBinding
import com.ralrador.ralrador.tools.AnimationHelper
import com.ralrador.ralrador.tools.Connectivity

class ForgotPasswordActivity : AppCompatActivity() {
    private lateinit var binding: ActivityForgotPasswordBinding
    /**
     * Built on first use in submit, so Server receives the already constructed activity.
     */
    private val server by lazy { Server(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForgotPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    fun submit(view: View) {
        // An input such as "   " counts as blank, so no request is sent and nothing is shown.
        if (binding.editTextEmail.text.toString().isBlank()) return
        if (!Connectivity.isConnected(view.context)) {
            CustomDialog.showCustomDialog(
                this,
                getString(R.string.network_error),
                getString(R.string.not_online),
                "OK"
            )
            return
        }

        // Show the progress
        val progressOv = binding.forgotPasswordProgressOverlay.progressOverlay
        AnimationHelper.animateView(progressOv, View.VISIBLE, 1.0f, 1200)

        // The email is the only field posted, sent untrimmed.
        val postData = hashMapOf<String, String>("email" to binding.editTextEmail.text.toString())

        server.submitRequest(
            Service.FORGOT_PASSWORD,
            HttpMethodType.POST,
            postData
        ) { body, status, exception ->

            AnimationHelper.animateView(progressOv, View.GONE, 0.0f, 500)
            // An exception takes priority over body and status; return@submitRequest leaves only
            // this callback, not the activity.
            exception?.let {
                CustomDialog.showCustomDialog(
                    view.context,
                    getString(R.string.error),
                    exception.localizedMessage,
                    "OK"
                )
                return@submitRequest
            }

            // Try to get the message. If it is not present, try to get the error message
            var message = body.optString("message", "")
            // "message" is preferred and "error" is the fallback; if both are missing, message
            // stays "" and the toast or dialog shows empty text.
            if (message.isEmpty()) {
                message = body.optString("error", "")
            }

            // Only exactly 200 counts as success; any other code, such as 201 or 400, goes to the
            // error dialog.
            if (status == 200) {
                // The reset request succeeded
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                finish()
            } else {

                CustomDialog.showCustomDialog(
                    view.context,
                    getString(R.string.error),
                    message,
                    "OK"
                )
                return@submitRequest
            }
        }
    }
}
