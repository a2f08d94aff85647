package com.ralrador.ralrador

import android.net.Uri
import android.os.Looper
import com.ralrador.backend.Backend
import com.ralrador.ralrador.api.DM
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** For tests: the backend stand-in, accounts on it, and waiting for the app's replies. */
object TestBackend {
    /**
     * These are getters, so each use reads the application Robolectric set up for the current
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val url get() = app.getString(R.string.server_url)

    /** Up for the rest of the run: each test makes its own account, so none sees another's data. */
    fun start() = Backend.start(Uri.parse(url).port)

    /** Sends one request to the backend as another client would; answers status and body. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        // The path is appended as is, so server_url must end with '/', e.g. "register" becomes
        // ".../register".
        val connection = URL(url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val status = connection.responseCode
        // Bodies with an error status are read from errorStream, since inputStream throws for
        // them; either body must be JSON or JSONObject throws.
        val text = (if (status < 400) connection.inputStream else connection.errorStream).use { String(it.readBytes()) }
        return status to JSONObject(text)
    }

    /** A new account on the backend: its user data with the session token, as the app stores it. */
    fun register(password: String = "secret"): JSONObject {
        // nanoTime makes each account's email distinct on a backend that stays up for the whole
        // run.
        val email = "user${System.nanoTime()}@example.com"
        return call("POST", "register", JSONObject().put("first_name", "Ana").put("email", email).put("password", password)).second.getJSONObject("data")
    }

    /** Registers an account and stores it as logged in. */
    fun logIn(): JSONObject = register().also { DM.saveUserData(it, app) }

    /** Runs the main looper until [condition] holds; replies come from the network on other threads. */
    fun waitFor(condition: () -> Boolean) {
        // After 10 s the loop gives up; the condition is checked once more, so a late success
        // still passes and otherwise "timed out" fails.
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }
}
