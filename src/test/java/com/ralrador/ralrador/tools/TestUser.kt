package com.ralrador.ralrador.tools

import android.content.Context
import android.os.Looper
import com.ralrador.backend.Backend
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [done] holds: backend answers arrive from other threads. */
internal fun idleUntil(done: () -> Boolean) {
    // A 10 s limit. The final assert then fails the test instead of hanging it.
    val end = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // Gives other threads time to deliver answers between idles.
        Thread.sleep(5)
    }
    assertTrue(done())
}

/** Registers a new user on the backend stand-in and keeps its session, as logging in does; returns the user. */
internal fun logIn(context: Context): JSONObject {
    Backend.start(18080)
    var user: JSONObject? = null
    Server(context).submitRequest(Service.REGISTER, HttpMethodType.POST,
        hashMapOf("first_name" to "Ana", "email" to "ana${System.nanoTime()}@example.com", "password" to "pw")) { json, _, _ ->
        user = json.getJSONObject("data")
    }
    idleUntil { user != null }
    DM.saveUserData(user!!, context)
    return user!!
}
