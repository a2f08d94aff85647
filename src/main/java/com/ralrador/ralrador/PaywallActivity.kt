/*
 * Shows the monthly and yearly subscription prices and buys either plan through the RevenueCat
 * purchases SDK, using the offering "com.ralrador.assist". onCreate sets up the window and layout,
 * obtains the Firebase database root, runs the subscription check in onNewIntent and then fills
 * the price texts. The buy handlers fetch the offerings again and start the purchase. When the
 * entitlement becomes active, they store the "subscription" preference and close the screen. The
 * yearly handler also writes the flag to the database.
 */
package com.ralrador.ralrador

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchasePackageWith
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.databinding.ActivityPaywallBinding
import com.ralrador.ralrador.tools.Billing
import com.ralrador.ralrador.tools.logEvent

/**
 * Shows the subscription prices and closes itself once the "com.ralrador.assist" entitlement
 * becomes active.
 */
class PaywallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPaywallBinding
    /**
     * Assigned in onCreate before any purchase can start; only buyYearly writes through it.
     */
    lateinit var mDatabase: DatabaseReference

    // Load the offerings and show their prices
    private fun loadPaywall(){
        Purchases.sharedInstance.getOfferingsWith({
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show()

        }, { offerings ->
            var monthPriceMicros = 0L
            // This block must run before the yearly block, because the yearly discount divides by
            // the monthly price set here; if the offering is missing, the value stays 0.
            offerings["com.ralrador.assist"]?.let { offer ->
                // The package that buyMonthy purchases
                val rcPackage = offer.getPackage("com.ralrador.assist.monthly")

                // Prepare text
                monthPriceMicros = rcPackage.product.price.amountMicros
                binding.priceMonthText.text =
                    getString(R.string.price_month, rcPackage.product.price.formatted)

                // The monthly price and twelve times that price are passed to the string as raw
                // micros values, not formatted prices.
                binding.priceMonthDescText.text =
                    getString(R.string.price_month_desc, monthPriceMicros, monthPriceMicros*12)
            }

            offerings["com.ralrador.assist"]?.let { offer ->
                // The package that buyYearly purchases
                val rcPackage = offer.getPackage("com.ralrador.assist.yearly")

                // For example, monthly 5,000,000 micros and yearly 48,000,000 give
                // 48,000,000*100/60,000,000 = 80, so the discount is 20; integer division drops
                // any fraction.
                val yearPriceMicros = rcPackage.product.price.amountMicros
                // Percentage saved compared to twelve monthly payments
                val discountPrice = 100 - (yearPriceMicros*100/(monthPriceMicros*12))

                // Prepare text
                binding.priceYearText.text =
                    getString(R.string.price_year, rcPackage.product.price.formatted)

                binding.priceYearDescText.text =
                    getString(R.string.price_year_desc, discountPrice)
            }
        })
    }

    /**
     * Looks up the offerings again at click time, not the ones loaded for the price texts. A
     * failed lookup is only logged as an event, and a failed purchase only to Logcat, so the
     * screen stays open.
     */
    fun buyMonthy(view:View){
        logEvent("buy_assist_monthly")

        Purchases.sharedInstance.getOfferingsWith({
            logEvent("buy_assist_monthly_error")
        }, { offerings ->
            offerings["com.ralrador.assist"]?.let { offer ->
                val rcPackage = offer.get("com.ralrador.assist.monthly")

                Purchases.sharedInstance.purchasePackageWith(
                    this,
                    rcPackage,
                    { error, _ ->
                        Log.w("PayWall", "Error ${error.message}")
                    }
                ) { _, purchaserInfo ->
                    if (purchaserInfo.entitlements.active.containsKey("com.ralrador.assist")) {
                        logEvent("purchase_assist_monthly")
                        // This runs only when the returned info shows the entitlement as active,
                        // so a purchase that completes without it leaves the preference unchanged
                        // and the screen open.
                        DM.setBooleanPref(this, "subscription", true)
                        finish()
                    }
                }
            }
        })
    }

    /**
     * Follows the same flow as buyMonthy, but after a successful purchase it also writes the
     * subscription flag under the user's database node.
     */
    fun buyYearly(view:View){
        logEvent("buy_assist_yearly")

        Purchases.sharedInstance.getOfferingsWith({
            logEvent("buy_assist_yearly_error")
        }, { offerings ->
            offerings["com.ralrador.assist"]?.let { offer ->
                val rcPackage = offer.getPackage("com.ralrador.assist.yearly")

                Purchases.sharedInstance.purchasePackageWith(
                    this,
                    rcPackage,
                    { error, _ ->
                        Log.w("PayWall", "Error ${error.message}")
                    }
                ) { _, purchaserInfo ->
                    if (purchaserInfo.entitlements.active.containsKey("com.ralrador.assist")) {
                        logEvent("purchase_assist_yearly")
                        DM.setBooleanPref(this, "subscription", true)
                        val userID = DM.getUserID(this)
                        // The database write is skipped unless the stored user ID is positive; the
                        // local preference is still set either way.
                        if (userID > 0){
                            mDatabase.child("/user/${userID}/subscription").setValue(true)
                        }
                        finish()
                    }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The light navigation bar flag is only set on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        // Inflate layout
        binding = ActivityPaywallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        logEvent("paywall", null)

        mDatabase = FirebaseDatabase.getInstance().reference

        // Analyze Intent
        onNewIntent(intent)
        // The prices load after the subscription check has been started, so the screen can still
        // close before the prices are filled in.
        loadPaywall()
    }

    /**
     * Called directly from onCreate with the launch intent and again for any later intent
     * delivered to this activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (intent != null){
            Billing.checkSubscription(this, object : Billing.SubscriptionListener{
                override fun hasSubscription(isActive: Boolean, wasActive: Boolean) {
                    // Closes the screen only when the subscription has just become active, not
                    // when it was already active before.
                    if (isActive && !wasActive) {
                        finish()
                    }
                }
            })
        }
    }

    companion object
}
