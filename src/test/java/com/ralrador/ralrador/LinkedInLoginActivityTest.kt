/*
 * Drives the LinkedIn sign-in screen from start to finish. open reaches the screen through the
 * developer settings button and keeps the activity and its WebView in fields that the tests share,
 * so open must run first. meet hands a redirect address to the WebView client that the activity
 * installed and returns whether that client stops the load. One test follows a granted sign-in to
 * a RESULT_OK result carrying a token. The other checks that a mismatched state is ignored and
 * that a refusal cancels.
 */
package com.ralrador.ralrador

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.AccountKit.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LinkedInLoginActivityTest {
    private lateinit var screen: LinkedInLoginActivity
    private lateinit var browser: WebView

    private fun open() {
        AccountKit.up()
        val dev = Robolectric.buildActivity(DevSettingsActivity::class.java).setup().get()
        dev.findViewById<View>(R.id.btnLinkedIn).performClick()
        // The activity is built from the intent the button started, so any extras the developer
        // screen put on it reach the sign-in screen.
        screen = Robolectric.buildActivity(LinkedInLoginActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        browser = screen.findViewById(R.id.browser)
    }

    /** The browser meets [url]; the app's client tells whether it loads it. */
    private fun meet(url: String) = shadowOf(browser).webViewClient.shouldOverrideUrlLoading(browser, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun signsInAndHandsBackTheToken() {
        open()
        val page = shadowOf(browser).lastLoadedUrl
        assertTrue(page.startsWith(app.getString(R.string.linkedin_url)))
        // A public client: a PKCE challenge out, its verifier (checked by the token endpoint) back, no client secret.
        assertTrue("code_challenge_method=S256" in page && "client_secret" !in String(screen.AccessTokenRequest("c").body))
        // The sign-in page grants at once and sends the browser on to the redirect address.
        val redirect = (URL(page).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
        // A false result means the client kept the load for itself rather than letting the WebView
        // open the redirect address.
        assertFalse(meet(redirect))
        await { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(32, shadowOf(screen).resultIntent.getStringExtra("accessToken")!!.length)
    }

    @Test
    fun ignoresAStrangeStateAndClosesWhenRefused() {
        open()
        meet("https://redirect.example/?code=abc&state=forged")
        // Twenty rounds of idling the main looper with 10 ms sleeps give any background token
        // exchange time to report back before the checks.
        repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog()) // no code was traded
        assertFalse(screen.isFinishing)
        meet("https://redirect.example/?error=access_denied")
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
