package com.ralrador.ralrador

import android.os.Looper
import com.ralrador.backend.Backend
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The backend stand-in, signed-in users and their alerts, for the tracker, call and assist tests. */
object AlertFixture {
    val app get() = RuntimeEnvironment.getApplication()

    /** Lets the clock run on the main looper until [done] holds (the backend and Picasso answer from other threads). */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // Unlike AccountKit.await, a timeout fails through check with "timed out", not through an
        // assertion.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        // One more idle after done, so work posted together with the reply also runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun request(url: String, params: Map<String, Any>? = null, service: Service? = null): JSONObject {
        var reply: JSONObject? = null
        // With no service, the URL is fetched with GET; with a service, params go by POST and the
        // URL is not used.
        if (service == null) Server(app).submitRequest(url, HttpMethodType.GET) { json, _, _ -> reply = json }
        else Server(app).submitRequest(service, HttpMethodType.POST, params) { json, _, _ -> reply = json }
        await { reply != null }
        return reply!!
    }

    /** Registers a new user and signs it in on this device. */
    fun signIn(name: String): JSONObject {
        Backend.start(18080)
        // Picasso's context provider, which Android creates from the library's manifest.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // nanoTime keeps every email unique across users made in the same run.
        val params = mapOf("first_name" to name, "email" to "$name${System.nanoTime()}@example.com", "password" to "pw")
        return request("", params, Service.REGISTER).getJSONObject("data").also { DM.saveUserData(it, app) }
    }

    /** A new user (left signed in) sends an SOS; its alert code. */
    fun alertOf(name: String, vararg flags: String): String {
        signIn(name)
        // Fixed coordinates; each flag is sent with the value "1".
        val params = mapOf("latitude" to -33.87, "longitude" to 151.21) + flags.associateWith { "1" }
        return request("", params, Service.SEND_SOS).getString("alert_code")
    }

    fun alert(code: String): JSONObject = request(Server(app).baseUrl + "user/alert/$code").getJSONObject("data")
}
