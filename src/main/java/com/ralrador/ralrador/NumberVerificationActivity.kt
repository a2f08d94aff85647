/*
 * Verifies a phone number with Firebase phone authentication and then registers it with the app's
 * server. startNumberVerification formats the typed number to E.164 and starts verification. The
 * callbacks then either complete on their own, which calls updateNumber directly, or deliver a
 * verification id and switch to the code layout, where sendVerificationCode signs in with the
 * typed code. numberToVerify and numberVerificationId are set in earlier steps and read with !!
 * later, so that order of calls must hold. On server success the number is saved to user data and
 * preferences and the activity finishes.
 */
package com.ralrador.ralrador

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.databinding.ActivityVerifyNumberBinding
import com.ralrador.ralrador.tools.AnimationHelper
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.NumberUtils

import java.util.concurrent.TimeUnit

class NumberVerificationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVerifyNumberBinding
    /**
     * Set only after formatting succeeds in startNumberVerification; updateNumber asserts it is
     * non-null.
     */
    private var numberToVerify: String? = null
    /**
     * Set by onCodeSent or onCodeAutoRetrievalTimeOut; sendVerificationCode needs it to build a
     * credential.
     */
    private var numberVerificationId: String? = null
    /**
     * Lazy, so the Server is built with this activity only on its first use in updateNumber.
     */
    private val server: Server by lazy {
        Server(this)
    }

    companion object {
    }

    /**
     * Passed to PhoneAuthOptions in startNumberVerification; these callbacks hide or replace the
     * progress overlay that method shows.
     */
    private val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks =
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // Automatic path: no code is typed, so the flow goes straight to the server update
            // without using the credential.
            override fun onVerificationCompleted(credentials: PhoneAuthCredential) {
                logEvent("number_verified", null)
                showNumberLayout()
                updateNumber()
            }

            // Returns to number entry and fades out the overlay, recording the exception and
            // logging its message with the event.
            override fun onVerificationFailed(e: FirebaseException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                logEvent("number_verification_failed", Bundle().apply { putString("error", e.message) })
                showNumberLayout()
                AnimationHelper.animateView(
                    binding.verifyNumberProgressOverlay.progressOverlay,
                    View.GONE, 0f, 500L
                )
            }

            // Keeps the id so a code typed by hand can still be checked after automatic retrieval
            // stops waiting; the layout is left as it is.
            override fun onCodeAutoRetrievalTimeOut(verificationId: String) {
                logEvent("number_verification_timeout", null)
                Log.i("NumberVerification", "Sms auto retrieval timed-out. $verificationId")
                numberVerificationId = verificationId
            }

            // The manual path: the id is stored, the code field is shown and the overlay is hidden
            // so the user can type the code.
            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken
            ) {
                logEvent("number_verification_sent", null)
                numberVerificationId = verificationId
                showCodeLayout()
                AnimationHelper.animateView(
                    binding.verifyNumberProgressOverlay.progressOverlay,
                    View.GONE, 0f, 500L
                )
            }
        }


    /**
     * Removes the keyboard and focus from the code field before sign-in starts.
     */
    private fun hideCodeKeyboard() {
        val inputMethodManager: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(binding.editTextCode.windowToken, 0)
        binding.editTextCode.clearFocus()
    }

    /**
     * Removes the keyboard and focus from the number field once verification has started.
     */
    private fun hideNumberKeyboard() {
        val inputMethodManager: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(binding.editTextNumber.windowToken, 0)
        binding.editTextNumber.clearFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVerifyNumberBinding.inflate(layoutInflater)
        setContentView(binding.root)
        showNumberLayout()
    }


    /**
     * An empty code shows a toast and stops; otherwise a credential is built from the stored id
     * and the typed code, and a successful sign-in leads on to updateNumber.
     */
    fun sendVerificationCode(view: View) {
        val code: String = binding.editTextCode.text.toString()
        if (code.isEmpty()) {
            Toast.makeText(this, getString(R.string.please_enter_code), Toast.LENGTH_SHORT).show()
            return
        }
        hideCodeKeyboard()
        val credential: PhoneAuthCredential =
            PhoneAuthProvider.getCredential(numberVerificationId!!, code)
        val task = FirebaseAuth.getInstance().signInWithCredential(credential)
        task.addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                Log.d("NumberVerification", "signInWithCredential:success")
                updateNumber()
            } else {
                // Sign in failed; an invalid code returns to the number layout with a message
                Log.w("NumberVerification", "signInWithCredential:failure", task.exception)
                // Only an invalid credential changes the screen, returning to number entry with a
                // cleared code; other failures are just logged and leave the code layout showing.
                if (task.exception is FirebaseAuthInvalidCredentialsException) {
                    binding.numberLayout.visibility = View.VISIBLE
                    binding.codeLayout.visibility = View.GONE
                    binding.editTextCode.setText("")
                    Toast.makeText(this, R.string.verification_error, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Both layout switches clear the code field, so a code from an earlier attempt is not reused.
     */
    fun showCodeLayout() {
        binding.numberLayout.visibility = View.GONE
        binding.codeLayout.visibility = View.VISIBLE
        binding.editTextCode.setText("")
    }

    fun showNumberLayout() {
        binding.numberLayout.visibility = View.VISIBLE
        binding.codeLayout.visibility = View.GONE
        binding.editTextCode.setText("")
    }

    /**
     * The number is formatted using the network country; a null or empty result is rejected with a
     * toast naming the raw input.
     */
    fun startNumberVerification(view: View) {
        val number = binding.editTextNumber.text.toString()
        val formattedNumber = NumberUtils.formatE164(number, NumberUtils.getNetworkCountry(this, false))
        if (formattedNumber.isNullOrEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.number_not_valid, number),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The 60-second timeout bounds automatic SMS retrieval, after which
        // onCodeAutoRetrievalTimeOut fires.
        val options = PhoneAuthOptions.newBuilder()
            .setPhoneNumber(formattedNumber)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(this)
            .setCallbacks(callbacks)
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
        logEvent("number_verification_start", null)
        AnimationHelper.animateView(
            binding.verifyNumberProgressOverlay.progressOverlay,
            View.VISIBLE, 1f, 500L
        )
        // Stored here so that updateNumber, reached from a later callback, can read it.
        numberToVerify = formattedNumber
        hideNumberKeyboard()
    }

    /**
     * Posts the verified number to the server behind the progress overlay and handles the reply on
     * completion.
     */
    fun updateNumber() {
        AnimationHelper.animateView(
            binding.verifyNumberProgressOverlay.progressOverlay,
            View.VISIBLE, 1f, 500L
        )
        server.submitRequest(
            Service.USER_NUMBER, HttpMethodType.POST,
            hashMapOf(
                "number" to numberToVerify!!
            )
        ) { result, statusCode, error ->
            if (isFinishing) return@submitRequest
            AnimationHelper.animateView(
                binding.verifyNumberProgressOverlay.progressOverlay,
                View.GONE, 0f, 500L
            )
            if (error == null) {
                // Falls back to the unknown-error text when the reply has no message.
                val message = result.optString("message", getString(R.string.unknown_error))
                // Only status 200 counts as success; any other status shows the server's message
                // and returns to number entry.
                if (statusCode == 200) {
                    val userData = DM.getUserData(this)
                    userData.put("number", numberToVerify)
                    DM.saveUserData(userData, this)
                    Toast.makeText(this, R.string.number_verifed, Toast.LENGTH_LONG).show()
                    DM.setPref(this, "phone_number", numberToVerify)
                    finish()
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    showNumberLayout()
                }
            } else {
                // A request error shows its message and lets the user enter the number again.
                Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                showNumberLayout()
            }
        }
    }
}
