// Stand-in for RevenueCat's CustomerInfo, EntitlementInfos and EntitlementInfo: the user's active entitlements and their expiry dates.
package com.revenuecat.purchases

import java.util.Date

class CustomerInfo(val entitlements: EntitlementInfos) {
    fun getExpirationDateForEntitlement(entitlement: String): Date? = entitlements.active[entitlement]?.expirationDate
}

class EntitlementInfos(val active: Map<String, EntitlementInfo>)

class EntitlementInfo(val identifier: String, val expirationDate: Date?)
