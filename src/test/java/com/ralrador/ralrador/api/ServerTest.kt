/*
 * Exercises Server.submitRequest against a backend started on port 18080. It registers, stores the
 * returned user data with DM.saveUserData so later requests go as that account, shares a tip with
 * a POST body and reads it back with a GET query. Finally it swaps in a stale token, and that
 * request must come back as 401 with a message and call invalidTokenCallback with true.
 */
package com.ralrador.ralrador.api

import android.os.Looper
import com.ralrador.backend.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = Server(context)

    /** Runs one request and waits on the main looper for its callback. */
    private fun call(send: ((JSONObject, Int, Exception?) -> Unit) -> Unit): Triple<JSONObject, Int, Exception?> {
        // The callback may run on the main looper, so the loop idles it until the result is set;
        // after 10 seconds result stays null and the !! fails the test.
        var result: Triple<JSONObject, Int, Exception?>? = null
        send { json, status, error -> result = Triple(json, status, error) }
        val end = System.currentTimeMillis() + 10000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!
    }

    @Test
    fun postsBodyGetsQueryAndReportsInvalidToken() {
        Backend.start(18080)
        val email = "ana${System.nanoTime()}@example.com"
        val (registered, status, _) = call {
            server.submitRequest(Service.REGISTER, HttpMethodType.POST, hashMapOf("first_name" to "Ana", "email" to email, "password" to "pw"), it)
        }
        assertEquals(200, status)
        // The data element holds the user data and token that later requests are sent with.
        DM.saveUserData(registered.getJSONObject("data"), context)

        // The tip is stored for the bearer token's user and read back through the query.
        val shared = call {
            server.submitRequest(Service.SHARE_TIP, HttpMethodType.POST, hashMapOf<String, Any>("latitude" to 1.5, "longitude" to 2.5, "description" to "Lit"), it)
        }.first.getJSONObject("data")
        // The id from the POST reply becomes the tip query of the GET.
        val (tip, tipStatus, error) = call { server.submitRequest(Service.GET_TIP, HttpMethodType.GET, hashMapOf("tip" to shared.getInt("id")), it) }
        assertEquals(200, tipStatus)
        assertNull(error)
        assertEquals("Ana", tip.getJSONObject("data").getString("user_name"))

        var told: Boolean? = null
        server.invalidTokenCallback = { told = it }
        // A token the backend does not know replaces the stored one.
        DM.saveUserData(JSONObject().put("access_token", "stale"), context)
        val (refused, refusedStatus, _) = call { server.submitRequest(Service.PROFILE, HttpMethodType.GET, null, it) }
        assertEquals(401, refusedStatus)
        assertTrue(refused.getString("message").isNotEmpty())
        // told is compared with true, so a callback that never ran (null) fails.
        assertEquals(true, told)
    }
}
