/*
 * Shows an assistance screen for a phone number passed in the launching intent, and lets the user
 * call or text that number only after Billing confirms an active subscription that is not in a
 * grace period. While the screen lives, a Firebase listener copies the user's subscription flag
 * into a local preference, and a failed check writes false back to that same node. The number
 * extra is parsed in onNewIntent, which onCreate also calls, so the field is set before any button
 * is used.
 */
package com.ralrador.ralrador

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.databinding.ActivityAssistBinding
import com.ralrador.ralrador.tools.Billing
import com.ralrador.ralrador.tools.NumberUtils
import com.ralrador.ralrador.tools.applyShadow
import com.ralrador.ralrador.tools.logEvent

class AssistActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAssistBinding
    /**
     * Number from the most recent intent, used by doDial and doSMS; app() ignores it and uses the
     * user's own stored number instead.
     */
    private var number: String? = null
    private lateinit var mDatabase: DatabaseReference

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Light navigation bar icons and layout drawn without window limits
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        binding = ActivityAssistBinding.inflate(layoutInflater)
        setContentView(binding.root)

        logEvent("assist", null)

        mDatabase = FirebaseDatabase.getInstance().reference
        val userID = DM.getUserID(this)
        // Only IDs above zero get a listener, so an unknown user never reads or writes the
        // subscription node.
        if (userID > 0) {
            mDatabase.child("/user/$userID/subscription").addValueEventListener(SubscriptionListener())
        }

        binding.imgAssistCall.postDelayed({
            binding.imgAssistCall.applyShadow(2f)
            binding.imgAssistSms.applyShadow(2f)
            binding.imgAssistWhatsApp.applyShadow(2f)
        }, 1000)

        // Routes the launch intent through the same parsing that a reused instance gets later.
        onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen returns to the front, including after PaywallActivity closes.
        Billing.sync()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent != null) {
            number = intent.getStringExtra("number")
            // An empty or missing extra leaves the shown text as it was, even though the field
            // above was still overwritten.
            if (number != null && number!!.isNotEmpty()) {
                binding.assistNumber.text = NumberUtils.formatInternational(number!!)
            }
        }
    }

    fun app(view: View) {
        // An empty stored number means the user has not verified one yet, so a toast is shown
        // instead of opening CallActivity.
        val number = DM.getNumber(this)
        if (number.isEmpty())
            Toast.makeText(this, R.string.please_verify_number, Toast.LENGTH_LONG).show()
        else {
            val intent = Intent(this@AssistActivity, CallActivity::class.java)
            intent.putExtra("number", number)
            intent.putExtra("assist", true)
            startActivity(intent)
        }
    }

    fun dial(view: View) {
        val paywall = Intent(this, PaywallActivity::class.java)
        Billing.checkSubscription(this, object : Billing.SubscriptionListener {
            override fun hasSubscription(hasSubscription: Boolean, grace: Boolean) {
                // A grace period counts as not subscribed: hasSubscription=true with grace=true
                // goes to the paywall and writes false, which the listener then copies into the
                // local preference.
                if (hasSubscription && !grace) {
                    doDial()
                } else {
                    logEvent("assist_dial_no_subscription", null)
                    startActivity(paywall)
                    val userID = DM.getUserID(this@AssistActivity)
                    if (userID > 0) {
                        mDatabase.child("/user/$userID/subscription").setValue(false)
                    }
                }
            }
        })
    }

    private fun doDial() {
        logEvent("assist_dial", null)
        try {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {
                // Request code 1 must match the check in onRequestPermissionsResult, which reruns
                // dial, and with it the subscription check, once permission is granted.
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.CALL_PHONE), 1)
            } else {
                // ACTION_CALL places the call without a dialer step; the screen then closes.
                val dial = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
                startActivity(dial)
                finish()
            }
        } catch (e: Exception) {
            Toast.makeText(this@AssistActivity, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            // dial does not use its view argument, so any view fits.
            dial(binding.imageButtonSpeaker)
    }

    fun sms(view: View) {
        val paywall = Intent(this, PaywallActivity::class.java)
        Billing.checkSubscription(this, object : Billing.SubscriptionListener {
            override fun hasSubscription(hasSubscription: Boolean, grace: Boolean) {
                if (hasSubscription && !grace) {
                    doSMS()
                } else {
                    logEvent("assist_sms_no_subscription", null)
                    startActivity(paywall)
                    val userID = DM.getUserID(this@AssistActivity)
                    if (userID > 0) {
                        mDatabase.child("/user/$userID/subscription").setValue(false)
                    }
                }
            }
        })
    }

    fun doSMS() {
        logEvent("assist_sms", null)
        try {
            val sms = Intent(Intent.ACTION_VIEW)
            sms.data = Uri.parse("sms:$number")
            // Messaging apps that honor the sms_body extra open with this text already filled in.
            sms.putExtra("sms_body", "Please help me!")
            startActivity(sms)
            finish()
        } catch (e: Exception) {
            Toast.makeText(this@AssistActivity, e.message, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Only logs the tap and shows a notice; no message is sent.
     */
    fun whatsapp(view: View) {
        logEvent("assist_whatsapp", null)
        Toast.makeText(this@AssistActivity, R.string.coming_soon, Toast.LENGTH_SHORT).show()
    }

    inner class SubscriptionListener: ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            val value = snapshot.value
            // Values that are not Boolean, including null when the node is absent, are skipped, so
            // the preference keeps its last value.
            if (value  is Boolean)
                DM.setBooleanPref(this@AssistActivity, "subscription", value)
        }

        /**
         * Errors are ignored and the preference keeps whatever value it had.
         */
        override fun onCancelled(error: DatabaseError) {
        }
    }
}
