package com.ralrador.ralrador

import android.os.Looper
import android.widget.TextView
import com.ralrador.backend.Backend
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** For the account screens' tests: the backend stand-in, a signed-in user, waiting for replies, what a screen shows. */
object AccountKit {
    val app get() = RuntimeEnvironment.getApplication()

    /** The backend stand-in up, and Picasso's provider made (Android makes a library's providers at start). */
    fun up() {
        // The backend always listens on port 18080.
        Backend.start(18080)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** Runs the main looper and the clock until [done] holds (backend replies come from other threads). */
    fun await(done: () -> Boolean) {
        // A 10 s deadline, then the assertion fails the test instead of letting it hang.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            // Moves the emulated clock forward 5 ms each round, so delayed main-thread posts come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    /** One backend call, answered. */
    fun call(service: Service, method: HttpMethodType, params: Map<String, Any>): Pair<JSONObject, Int> {
        var reply: Pair<JSONObject, Int>? = null
        // Keeps the JSON reply and the status; the third callback argument is ignored.
        Server(app).submitRequest(service, method, params) { json, status, _ -> reply = json to status }
        await { reply != null }
        return reply!!
    }

    /** Registers a new user on the backend and keeps the session as the app does; returns the user. */
    fun signIn(password: String = "secret1"): JSONObject {
        up()
        // nanoTime makes every registered email unique, even when tests share one backend.
        val email = "u${System.nanoTime()}@example.com"
        val data = call(Service.REGISTER, HttpMethodType.POST, mapOf("first_name" to "Ana", "last_name" to "Lima", "email" to email, "password" to password))
            .first.getJSONObject("data")
        // Saving the user data the way the app does means screens open as this user.
        DM.saveUserData(data, app)
        return data
    }

    /** The message of the last CustomDialog shown. */
    fun dialogText(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogSubtitle).text.toString()

    /** The class name of the next activity started (permission requests passed over), taking it off the list. */
    fun nextStarted(): String? = generateSequence { shadowOf(app).nextStartedActivity }.firstNotNullOfOrNull { it.component?.className }
}
