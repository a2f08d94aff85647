// Stand-in for RevenueCat's PurchasesConfiguration: the API key and the app user id to configure Purchases with.
package com.revenuecat.purchases

import android.content.Context

class PurchasesConfiguration private constructor(val apiKey: String, val appUserID: String?) {
    class Builder(private val context: Context, private val apiKey: String) {
        private var appUserID: String? = null

        fun appUserID(appUserID: String?) = apply { this.appUserID = appUserID }

        /**
         * The context is dropped here; RevenueCat's configuration keeps it.
         */
        fun build() = PurchasesConfiguration(apiKey, appUserID)
    }
}
