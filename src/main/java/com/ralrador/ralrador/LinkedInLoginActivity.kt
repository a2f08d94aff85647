/*
 * Runs an OAuth 2 authorization-code login with PKCE inside a WebView and hands the resulting
 * access token back to the calling activity. onCreate builds the authorization URL from a random
 * state and an S256 challenge derived from codeVerifier. Client watches navigation, and on
 * reaching the redirect host it checks state and passes the code to getAccessTokenApiCall. That
 * call queues AccessTokenRequest on Server. The response ends in didFinishLogin, which returns
 * RESULT_OK with an "accessToken" extra and finishes, or in showError, whose dialog finishes the
 * activity. State and verifier are per instance, so a recreated activity starts with new ones.
 */
package com.ralrador.ralrador

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.databinding.ActivityLinkedInLoginBinding
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

class LinkedInLoginActivity: AppCompatActivity() {
    val server by lazy {
        Server(this)
    }

    /**
     * 16 random bytes become 32 lowercase hex characters. The value is sent as state and compared
     * in Client, so only a redirect carrying this instance's value triggers the token exchange.
     */
    private val oauthState: String = ByteArray(16).let { bytes ->
        SecureRandom().nextBytes(bytes)
        bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The PKCE code verifier: 32 random bytes in base64url, created once per activity instance. Its
     * SHA-256 goes out as the code_challenge and the verifier with the code exchange, so the app
     * holds no client secret.
     */
    private val codeVerifier: String = ByteArray(32).let { bytes ->
        SecureRandom().nextBytes(bytes)
        // With URL_SAFE, NO_PADDING and NO_WRAP, 32 bytes encode to 43 characters with no newline
        // or "=", so the verifier can go in a form body as is.
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * It is inner so it can reach getString, codeVerifier, didFinishLogin and showError of the
     * activity.
     */
    inner class AccessTokenRequest(private val authorizationCode: String) : StringRequest(
        Request.Method.POST,
        getString(R.string.linkedin_url) + "oauth/v2/accessToken",
        Response.Listener {
            try {
                val json = JSONObject(it)
                // optString gives an empty string when access_token is absent, so such a response
                // still reaches didFinishLogin; only unparseable JSON lands in the catch.
                val accessToken = json.optString("access_token")
                didFinishLogin(accessToken)
            } catch (e: Exception) {
                Log.e("LinkedIn", "Token response", e)
                showError(e.localizedMessage)
            }
        }, Response.ErrorListener {
            // Volley errors can lack a localized message, so message is the fallback, and
            // showError turns a remaining null into "unknown".
            showError(it.localizedMessage ?: it.message)
        }) {
        override fun getBody(): ByteArray =
            "grant_type=authorization_code&code=$authorizationCode&redirect_uri=https://redirect.example/&client_id=YOUR_CLIENT_ID&code_verifier=$codeVerifier".toByteArray()

        override fun getBodyContentType(): String = "application/x-www-form-urlencoded; charset=utf-8"
    }


    private fun getAccessTokenApiCall(code: String) {
        val request = AccessTokenRequest(code)
        // Volley delivers the listeners on the main thread, so they can show dialogs and finish
        // the activity directly.
        server.add(request)
    }

    // region -------- View ---------

    private fun showError(message: String?) {
        // Pressing Ok finishes with no result set, so the caller gets the default RESULT_CANCELED.
        AlertDialog.Builder(this).setTitle(R.string.errorDialogTitle).setMessage(message ?: "unknown").setPositiveButton("Ok") { _, _ ->
            finish()
        }.show()
    }

    fun didFinishLogin(accessToken: String) {
        Toast.makeText(this,"Logged in",Toast.LENGTH_LONG).show()
        val intent = Intent()
        intent.putExtra("accessToken",accessToken)
        // The caller reads the token from the "accessToken" extra of the result intent.
        setResult(Activity.RESULT_OK,intent)
        finish()
    }

    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLinkedInLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.browser.let { browser ->
            browser.settings.javaScriptEnabled = true
            // Without this client, redirects would not reach shouldOverrideUrlLoading and the code
            // could not be caught.
            browser.webViewClient = Client()
        }
        // The redirect_uri must match the one in the token request body and the host checked in
        // Client, or the code exchange cannot succeed; the same holds for the challenge and the
        // verifier.
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val url = "${getString(R.string.linkedin_url)}oauth/v2/authorization?state=$oauthState&client_id=YOUR_CLIENT_ID&scope=r_liteprofile+r_emailaddress&redirect_uri=https://redirect.example/&response_type=code&code_challenge=$challenge&code_challenge_method=S256"
        binding.browser.loadUrl(url)
    }

    inner class Client: WebViewClient() {

        override fun shouldOverrideUrlLoading(browser: WebView?, request: WebResourceRequest?): Boolean {
            // A null request falls back to the default handling.
            val url = request?.url ?: return super.shouldOverrideUrlLoading(browser, request)

            if (url.host != "redirect.example") {
                // Authorization pages under linkedin_url stay in the WebView; returning false lets
                // it load them.
                if (url.toString().startsWith(getString(R.string.linkedin_url) + "uas/authorizat")) {
                    // keep going
                    return false
                }

                return super.shouldOverrideUrlLoading(browser, request)
            }

            val error = url.getQueryParameter("error")
            // A denial finishes the activity without a result, which the caller sees as
            // RESULT_CANCELED.
            if (error == "access_denied") {
                finish()
            }

            val code = url.getQueryParameter("code")
            // A missing code or a state mismatch starts no exchange.
            if (code != null && url.getQueryParameter("state") == oauthState) {
                getAccessTokenApiCall(code)
            }

            // Returning false lets the WebView load the redirect URL itself while the token
            // request runs.
            return false
        }
    }

    companion object
}
