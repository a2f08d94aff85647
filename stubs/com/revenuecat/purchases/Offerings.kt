// Stand-in for RevenueCat's Offerings, Offering, Package, StoreProduct and Price: offerings by id, their packages and prices.
package com.revenuecat.purchases

class Offerings(private val all: Map<String, Offering>) {
    operator fun get(identifier: String): Offering? = all[identifier]
}

class Offering(private val packages: Map<String, Package>) {
    fun getPackage(identifier: String): Package = packages.getValue(identifier)

    operator fun get(identifier: String): Package = getPackage(identifier)
}

class Package(val product: StoreProduct)

class StoreProduct(val price: Price)

class Price(val formatted: String, val amountMicros: Long)
