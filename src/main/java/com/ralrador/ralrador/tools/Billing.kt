/*
 * Wraps the purchases SDK to track one subscription entitlement. `init` must run first: it
 * configures the SDK from a remote-config key and sets `initialized` only after that succeeds. The
 * other calls check this flag and otherwise answer "no subscription" or do nothing. Customer info,
 * whether fetched on demand or pushed by the SDK, flows into `handlePurchaserInfo`, which updates
 * the stored flag, may trigger a purchase sync and notifies the listener.
 */
package com.ralrador.ralrador.tools

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.ralrador.ralrador.RalraDorApplication
import com.ralrador.ralrador.api.DM

object Billing {
    /**
     * Stays false when the remote-config key is missing or configuration throws.
     */
    private var initialized = false
    fun checkSubscription(context: Context, listener: SubscriptionListener?) {
        if (!initialized) {
            listener?.hasSubscription(false, false)
            return;
        }

        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            // On a fetch error the listener is never called.
            override fun onError(error: PurchasesError) {
                Log.w("Billing", "Error fetching subscriptions: ${error.message}")
            }

            override fun onReceived(customerInfo: CustomerInfo) {
                handlePurchaserInfo(context, customerInfo, listener)
            }
        })
    }

    fun handlePurchaserInfo(
        context: Context,
        customerInfo: CustomerInfo,
        listener: SubscriptionListener?
    ) {
        if (!initialized) {
            listener?.hasSubscription(false, false)
            return;
        }

        val dm = DM;
        val hadSub = dm.getBooleanPref(context, "subscription", false)
        val now = System.currentTimeMillis()
        var hasSub = false
        var expired = false
        if (customerInfo.entitlements.active.containsKey("com.ralrador.assist")) {
            val expirationDate =
                customerInfo.getExpirationDateForEntitlement("com.ralrador.assist")
            // Expired when the entitlement's expiration time is earlier than now, e.g. 1000 ms
            // against a current time of 2000 ms.
            expired = (expirationDate?.time ?: 0L) < now
            hasSub = true
        }
        // The stored flag is only ever set to true here, never cleared.
        if (!hadSub && hasSub) {
            dm.setBooleanPref(context, "subscription", true)
        }
        // A subscription seen before but now missing or expired asks the SDK to resync purchases.
        if (hadSub && (!hasSub || expired)) {
            Purchases.sharedInstance.syncPurchases()
        }
        listener?.hasSubscription(hasSub, expired)
    }

    fun init(context: Context) {
        Purchases.setDebugLogsEnabled(true)

        // The user ID is attached only when it is positive; otherwise the SDK's default user is
        // used.
        val userData = DM.getUserData(context)
        val userId = userData.optInt("user_id", 0)

        val app = RalraDorApplication.getInstance(context);
        val key = app.getStringRemoteConfig("revenuecat_key")
        if (key != null) {
            try {
                val builder = PurchasesConfiguration.Builder(context, key)
                if (userId > 0) {
                    builder.appUserID(userId.toString())
                }
                val conf = builder.build()
                Purchases.configure(conf)
                initialized = true

                // Every later customer-info change from the SDK runs through the same handling,
                // without a listener.
                Purchases.sharedInstance.setUpdatedCustomerInfoListener { customerInfo ->
                    handlePurchaserInfo(context, customerInfo, null)
                }
            } catch (e: Exception) {
                val crashlytics = FirebaseCrashlytics.getInstance()

                // Only the key's length goes to the crash log, not the key itself.
                crashlytics.log("RevenueCat key length ${key.length}")
                crashlytics.recordException(e)

                Log.e("Billing", "Billing init error", e);
            }
        }
    }

    fun sync() {
        if (!initialized) {
            return
        }
        Purchases.sharedInstance.syncPurchases()
    }

    fun updateUserId(context: Context) {
        if (!initialized) {
            return
        }

        val userData = DM.getUserData(context)
        val userId = userData.optInt("user_id")
        if (userId > 0) {
            // Logs in only when the SDK's current user differs, avoiding repeated identity
            // switches.
            if (Purchases.sharedInstance.appUserID != userId.toString()) {
                Purchases.sharedInstance.logIn(userId.toString())
            }
        }
    }

    interface SubscriptionListener {
        fun hasSubscription(hasSub: Boolean, expired: Boolean)
    }
}
