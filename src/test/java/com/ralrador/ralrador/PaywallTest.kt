/*
 * Checks that the assist line stays behind a paid entitlement and that the paywall shows store
 * prices. Each test signs in and then sets the store's active entitlement or offerings, and the
 * After method clears both so no purchase or offering carries into the next test. assist opens the
 * assist screen for a fixed number. tap clicks a view and returns the activity it started, or
 * null. Without an active, unexpired entitlement each assist button opens the paywall. With one,
 * the call and SMS buttons go out to the number.
 */
package com.ralrador.ralrador

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.ralrador.ralrador.AlertFixture.app
import com.ralrador.ralrador.AlertFixture.await
import com.ralrador.ralrador.AlertFixture.signIn
import com.ralrador.ralrador.api.DM
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Price
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.StoreProduct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    private val entitlement = "com.ralrador.assist"
    /**
     * Thirty days in milliseconds, 30 × 24 × 3600 × 1000 = 2,592,000,000, used to set an expiry
     * one month ahead.
     */
    private val month = 30L * 24 * 3600 * 1000

    @After
    fun storeForgetsThePurchase() {
        Purchases.setActiveEntitlementForTests(entitlement, null)
        Purchases.setOfferingsForTests(null)
    }

    private fun assist() = Robolectric.buildActivity(AssistActivity::class.java, Intent().putExtra("number", "+14155550100")).setup().get()

    /** Taps a button and tells which screen or app that opened. */
    private fun tap(screen: AssistActivity, id: Int): Intent? {
        screen.findViewById<View>(id).performClick()
        await { true }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun assistLineStaysClosedUntilAPurchase() {
        val id = signIn("Ana").getInt("user_id")
        // A subscription flag left from before is overwritten once the store answers unpaid.
        FirebaseDatabase.getInstance().reference.child("user/$id/subscription").setValue(true)
        var screen = assist()
        // The number is formatted for display, while the dial and SMS intents below keep the raw
        // digits.
        assertEquals("+1 415-555-0100", screen.findViewById<TextView>(R.id.assistNumber).text)
        // The stale true flag is seen first. The tap below then finds the store unpaid, and the
        // flag turns false.
        await { DM.getBooleanPref(app, "subscription") }
        assertEquals(PaywallActivity::class.java.name, tap(screen, R.id.imgAssistCall)!!.component!!.className)
        assertFalse(DM.getBooleanPref(app, "subscription"))
        assertEquals(PaywallActivity::class.java.name, tap(screen, R.id.imgAssistSms)!!.component!!.className)

        Purchases.setActiveEntitlementForTests(entitlement, Date(System.currentTimeMillis() + month))
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val dial = tap(screen, R.id.imgAssistCall)!!
        // With the entitlement active and the permission granted, the call button dials the raw
        // number and closes the assist screen.
        assertEquals(Intent.ACTION_CALL to "tel:+14155550100", dial.action to dial.dataString)
        assertTrue(screen.isFinishing)
        // The closed screen is replaced by a new one for the SMS check.
        screen = assist()
        val sms = tap(screen, R.id.imgAssistSms)!!
        assertEquals("sms:+14155550100", sms.dataString)
        // The paid state is written back, so the flag ends true.
        assertTrue(DM.getBooleanPref(app, "subscription"))
    }

    @Test
    fun expiredEntitlementKeepsTheAssistLineClosed() {
        signIn("Ana")
        // An expiry one second in the past counts as not entitled, even with the call permission
        // granted.
        Purchases.setActiveEntitlementForTests(entitlement, Date(System.currentTimeMillis() - 1000))
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        assertEquals(PaywallActivity::class.java.name, tap(assist(), R.id.imgAssistCall)!!.component!!.className)
    }

    @Test
    fun paywallShowsThePricesAndClosesOnceBought() {
        signIn("Ana")
        fun pkg(price: String, micros: Long) = Package(StoreProduct(Price(price, micros)))
        Purchases.setOfferingsForTests(Offerings(mapOf(entitlement to Offering(mapOf(
            "$entitlement.monthly" to pkg("$4.99", 4_990_000), "$entitlement.yearly" to pkg("$47.99", 47_990_000))))))
        val controller = Robolectric.buildActivity(PaywallActivity::class.java).setup()
        val paywall = controller.get()
        await { paywall.findViewById<TextView>(R.id.priceYearText).text == "$47.99 a year" }
        assertEquals("$4.99 a month", paywall.findViewById<TextView>(R.id.priceMonthText).text)
        // Twelve months at $4.99 cost $59.88. Since $47.99 is about 80% of that, the yearly price
        // is shown as a 20% saving.
        assertEquals("Save 20%", paywall.findViewById<TextView>(R.id.priceYearDescText).text)
        // The monthly description must not show raw micros, where 4,990,000 micros is $4.99.
        assertFalse(paywall.findViewById<TextView>(R.id.priceMonthDescText).text.contains("4990000"))

        // The store takes no payment here, so the paywall stays.
        paywall.buyYearly(paywall.findViewById(R.id.priceYearText))
        paywall.buyMonthy(paywall.findViewById(R.id.priceMonthText))
        await { true }
        assertFalse(paywall.isFinishing)

        Purchases.setActiveEntitlementForTests(entitlement, Date(System.currentTimeMillis() + month))
        // Delivering a new intent makes the paywall check the entitlement again, and it finishes
        // now that the entitlement is active.
        controller.newIntent(Intent(app, PaywallActivity::class.java))
        await { paywall.isFinishing }
    }
}
