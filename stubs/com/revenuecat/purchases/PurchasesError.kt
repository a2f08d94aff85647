// Stand-in for RevenueCat's PurchasesError: what went wrong.
package com.revenuecat.purchases

/**
 * Holds no error code, unlike RevenueCat's, which carries one.
 */
class PurchasesError(val message: String)
