/*
 * Lets the user change their password. onCreate inflates the view binding. changePassword checks
 * the three fields locally, checks connectivity, then posts the old, new and confirm values to the
 * CHANGE_PASSWORD service. A progress overlay covers the screen while the request runs. The
 * callback hides it, reports the outcome in a CustomDialog, and clears the fields only on a 200
 * response.
 */
package com.ralrador.ralrador

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.databinding.ActivityChangePasswordBinding
import com.ralrador.ralrador.tools.AnimationHelper
import com.ralrador.ralrador.tools.Connectivity
import org.json.JSONObject

class ChangePasswordActivity : AppCompatActivity() {

    /**
     * Set in onCreate. validateFields and changePassword both read it, so neither may run before
     * onCreate or Kotlin throws an uninitialized-property exception.
     */
    private lateinit var binding: ActivityChangePasswordBinding
    /**
     * Lazy, so the Server is created only when the first request is submitted, with this activity
     * as its context.
     */
    private val server: Server by lazy { Server(this) }

    /**
     * Returns false after showing at most one error dialog. The blank checks run in the order old,
     * new, confirm, so with all three blank only the old-password message appears. A
     * whitespace-only entry counts as blank.
     */
    private fun validateFields(): Boolean {
        val oldPassword = binding.editTextOldPassword.text
        val newPassword = binding.editTextNewPassword.text
        val confirmPassword = binding.editTextConfirmPassword.text

        if (oldPassword.isNullOrBlank()){
            CustomDialog.showCustomDialog(this, getString(R.string.error), getString(R.string.enter_old_password), "OK")
            return false
        } else if (newPassword.isNullOrBlank()){
            CustomDialog.showCustomDialog(this, getString(R.string.error), getString(R.string.enter_new_password), "OK")
            return false
        } else if (confirmPassword.isNullOrBlank()){
            CustomDialog.showCustomDialog(this, getString(R.string.error), getString(R.string.please_confirm_password), "OK")
            return false
        }

        val password = binding.editTextNewPassword.text.toString()
        val confirmPasswordStr = binding.editTextConfirmPassword.text.toString()

        // Exact string comparison, so "abc" and "abc " fail here even though both passed the blank
        // checks.
        if (password != confirmPasswordStr){
            CustomDialog.showCustomDialog(this, getString(R.string.error), getString(R.string.passwords_dont_match), "OK")
            return false
        }

        return true
    }

    fun changePassword(view: View){
        // Validation runs before the connectivity check, so an offline user still sees field
        // errors first.
        if (!validateFields()) return

        if (Connectivity.isConnected(view.context)){
            AnimationHelper.animateView(binding.changePasswordProgressOverlay.progressOverlay, View.VISIBLE, 1f, 1200)
            val params = hashMapOf(
                "old_password" to binding.editTextOldPassword.text.toString(),
                "password" to binding.editTextNewPassword.text.toString(),
                "confirm_password" to binding.editTextConfirmPassword.text.toString()
            )
            // The overlay is hidden as the callback's first step, so it is removed whether the
            // call failed, succeeded or was rejected.
            server.submitRequest(Service.CHANGE_PASSWORD, HttpMethodType.POST, params, { json: JSONObject, responseCode: Int, error: Exception? ->
                AnimationHelper.animateView(binding.changePasswordProgressOverlay.progressOverlay, View.GONE, 0f, 500)
                // A non-null error takes precedence, and then json and responseCode are not read
                // at all.
                error?.let {
                    CustomDialog.showCustomDialog(view.context, getString(R.string.error), it.localizedMessage, "OK")
                } ?: run {
                    // Falls back to the unknown_error string when the body has no message key, for
                    // success and failure alike.
                    val message = json.optString("message", getString(R.string.unknown_error))
                    // Only exactly 200 counts as success. Any other code, such as 201 or 400,
                    // shows the message under an error title and keeps the typed fields.
                    if (responseCode == 200){
                        binding.editTextOldPassword.text?.clear()
                        binding.editTextNewPassword.text?.clear()
                        binding.editTextConfirmPassword.text?.clear()
                        // The title is null, so the generic dialog's title view is not touched.
                        CustomDialog.showCustomDialog(view.context, null, message, "OK")
                    } else {
                        CustomDialog.showCustomDialog(view.context, getString(R.string.error), message, "OK")
                    }
                }
            })
        } else {
            CustomDialog.showCustomDialog(
                view.context,
                getString(R.string.network_error),
                getString(R.string.not_online),
                "OK"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
    }
}
