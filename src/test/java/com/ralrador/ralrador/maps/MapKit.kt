package com.ralrador.ralrador.maps

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.ralrador.backend.Backend
import com.squareup.picasso.PicassoProvider
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import org.json.JSONObject
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** For the map tests: the backend stand-in, users, and the main screen opened at a place with its map ready. */
object MapKit {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Seconds, advanced by 10 per fix so each fix is newer than the last. The first fix has time
     * 1,010,000 ms and 1,010 s of elapsed realtime.
     */
    private var clock = 1000L

    /** Idles the main looper until [value] is not null (30 s at most). */
    fun <T> await(value: () -> T?): T {
        // A wall-clock limit: idling the looper moves only its own clock, and sleeping lets other
        // threads finish their work.
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** One request to the backend as the logged-in user; the reply. */
    fun call(service: Service, method: HttpMethodType, vararg params: Pair<String, Any>): JSONObject {
        Backend.start(18080)
        var reply: JSONObject? = null
        // The reply arrives through the callback; await idles the main looper until it is set.
        Server(app).submitRequest(service, method, hashMapOf(*params)) { json, _, _ -> reply = json }
        return await { reply }
    }

    /** Registers a user and logs them in; with [at], the backend also learns where they are and the place's names. */
    fun login(name: String, at: LatLng? = null, place: String = ""): JSONObject {
        val user = call(Service.REGISTER, HttpMethodType.POST, "first_name" to name,
            "email" to "$name${System.nanoTime()}@example.com", "password" to "pw").getJSONObject("data")
        // Later calls are made as this user.
        DM.saveUserData(user, app)
        if (at != null) call(Service.USER_LOCATION, HttpMethodType.POST, "latitude" to at.latitude, "longitude" to at.longitude,
            "country" to "Testland", "city" to "Testville", "location" to place)
        return user
    }

    /** The main screen, allowed to locate, with its map ready and the user's fix at [at]. */
    fun openMain(at: LatLng): MainActivity {
        Robolectric.setupContentProvider(PicassoProvider::class.java) // as Android does at the process start
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { main.googleMap }
        fix(at)
        // Returns only once the screen has centred on the fix, not merely received it.
        await { main.centreLocation.takeIf { it == at } }
        return main
    }

    fun fix(at: LatLng) {
        clock += 10
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = at.latitude
            longitude = at.longitude
            time = clock * 1000
            elapsedRealtimeNanos = clock * 1_000_000_000
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    /**
     * Waits for a marker exactly at [at]; fails if the map is not ready.
     */
    fun MainActivity.markerAt(at: LatLng): Marker = await { googleMap!!.markers.firstOrNull { it.position == at } }

    /** Taps the marker at [at]; the card it opened. */
    fun MainActivity.open(at: LatLng): View {
        googleMap!!.clickMarker(markerAt(at))
        // The card is read right after the click, so the click must open it at once.
        return binding.infoLayout.getChildAt(0)
    }

    fun View.click(id: Int) = findViewById<View>(id).performClick()
}
