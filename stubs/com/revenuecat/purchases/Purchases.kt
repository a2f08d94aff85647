// Stand-in for RevenueCat's Purchases: answers unpaid; purchases fail as the store is unavailable; offerings are those a test sets (none otherwise); only a test's own call sets an entitlement.
package com.revenuecat.purchases

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import java.util.Date
import java.util.UUID

class Purchases private constructor(configuration: PurchasesConfiguration) {
    internal val mainHandler = Handler(Looper.getMainLooper())
    private var updatedCustomerInfoListener: UpdatedCustomerInfoListener? = null

    var appUserID: String = configuration.appUserID ?: UUID.randomUUID().toString()
        private set

    /**
     * The callback's onError is never called here, while RevenueCat's can fail.
     */
    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) {
        val customerInfo = customerInfo()
        if (debugLogs) Log.d("Purchases", "Customer info of $appUserID: ${customerInfo.entitlements.active.keys}")
        mainHandler.post { callback.onReceived(customerInfo) }
    }

    fun setUpdatedCustomerInfoListener(listener: UpdatedCustomerInfoListener?) {
        updatedCustomerInfoListener = listener
    }

    // The store holds no purchases to sync, so the customer info does not change.
    fun syncPurchases() {}

    /**
     * Only the id changes: the active entitlements are shared by every user id and no listener is
     * told, whereas RevenueCat's logIn fetches the new user's customer info.
     */
    fun logIn(newAppUserID: String) {
        appUserID = newAppUserID
    }

    companion object {
        private var instance: Purchases? = null
        private var debugLogs = false
        private val activeEntitlements = linkedMapOf<String, EntitlementInfo>()
        internal var offerings: Offerings? = null

        /** For tests: the offerings the dashboard would hold (null: none, answered as an error). */
        fun setOfferingsForTests(offerings: Offerings?) {
            this.offerings = offerings
        }

        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException("Purchases.configure was not called")

        fun configure(configuration: PurchasesConfiguration): Purchases = Purchases(configuration).also { instance = it }

        fun setDebugLogsEnabled(enabled: Boolean) {
            debugLogs = enabled
        }

        /** For tests: makes the entitlement active with this expiration date (null takes it away) and tells the listener. */
        fun setActiveEntitlementForTests(identifier: String, expirationDate: Date?) {
            if (expirationDate == null) activeEntitlements.remove(identifier)
            else activeEntitlements[identifier] = EntitlementInfo(identifier, expirationDate)
            instance?.run {
                val customerInfo = customerInfo()
                mainHandler.post { updatedCustomerInfoListener?.onReceived(customerInfo) }
            }
        }

        private fun customerInfo() = CustomerInfo(EntitlementInfos(LinkedHashMap(activeEntitlements)))
    }
}

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) {
    val offerings = Purchases.offerings
    mainHandler.post { if (offerings == null) onError(PurchasesError("No offerings are set up")) else onSuccess(offerings) }
}

fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (Any?, CustomerInfo) -> Unit
) {
    mainHandler.post { onError(PurchasesError("Purchases are not allowed: the store is not available"), false) }
}
