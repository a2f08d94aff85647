/*
 * Checks the main screen's map rules: which layers load and at what distance and zoom, how a vote
 * card shows its time and reason, and that a JSON null reads as absent. Data is seeded with
 * MapKit's call and the screen is opened with openMain. Camera moves are asynchronous, so each one
 * is followed by an await.
 */
package com.ralrador.ralrador.maps

import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonParser
import com.ralrador.ralrador.R
import com.ralrador.ralrador.api.HttpMethodType.POST
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.maps.MapKit.await
import com.ralrador.ralrador.maps.MapKit.call
import com.ralrador.ralrador.maps.MapKit.login
import com.ralrador.ralrador.maps.MapKit.markerAt
import com.ralrador.ralrador.maps.MapKit.open
import com.ralrador.ralrador.maps.MapKit.openMain
import com.ralrador.ralrador.tools.getStringOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.DateFormat
import java.util.GregorianCalendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    @Test
    fun layersLoadWithin1_3TimesTheMapDistanceAndTheHeatmapFromZoom14() {
        val spot = LatLng(26.0, 36.0)
        login("Lu")
        call(Service.MAP_INCIDENTS, POST, "latitude" to 26.0, "longitude" to 36.0, "type" to "robbery")
        val main = openMain(spot)
        // mapDistance is in metres, and one degree of latitude is about 111195 m, so this is the
        // load reach in degrees. For example, 5000 m gives 5000 × 1.3 / 111195 ≈ 0.0585°.
        val reach = main.mapDistance * 1.3 / 111195.0
        // The tips are placed at 0.9 and 1.1 times the reach due north, one just inside the limit
        // and one just outside.
        val near = LatLng(26.0 + reach * 0.9, 36.0)
        val far = LatLng(26.0 + reach * 1.1, 36.0)
        for (p in listOf(near, far)) call(Service.SHARE_TIP, POST, "latitude" to p.latitude, "longitude" to p.longitude, "description" to "x")
        // The tips are posted after the screen opened, so the layers are reloaded to pick them up.
        main.loadMaps()
        // Waiting for the near marker means the reload has landed before the far marker's absence
        // is checked.
        main.markerAt(near)
        assertTrue(main.googleMap!!.markers.none { it.position == far })

        main.googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(spot, 13f))
        await { main.lastZoom.takeIf { it == 13f } }
        main.binding.imageButtonIncidents.performClick()
        // At zoom 13, clicking incidents leaves the loading indicator hidden.
        assertEquals(View.GONE, main.binding.loadingIndicator.visibility)
        main.googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(spot, 14f))
        // From zoom 14, one tile overlay (the heatmap) appears.
        await { main.googleMap!!.tileOverlays.singleOrNull() }
    }

    @Test
    fun voteCardDatesTheVoteAndNamesItsReason() {
        val spot = LatLng(28.0, 38.0)
        login("Mo")
        call(Service.CREATE_SAFE_VOTE, POST, "latitude" to 28.001, "longitude" to 38.0)
        val main = openMain(spot)
        // Waiting for the backend's vote marker lets the votes layer finish loading before an
        // extra vote is handed to it directly.
        main.markerAt(LatLng(28.001, 38.0))
        // The injected vote has id -1, vote "N", a reason title and a UTC timestamp with
        // microseconds.
        main.votesMap.loadData(JSONArray().put(JSONObject().put("id", -1).put("latitude", 28.0).put("longitude", 38.0)
            .put("vote", "N").put("unsafe_reason_title", "Cat Calling").put("created_at", "2024-05-01T10:20:30.780000Z")))
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30")) // the device's zone; the server's time is UTC
        val card = try { main.open(spot) } finally { TimeZone.setDefault(zone) }
        fun text(id: Int) = card.findViewById<TextView>(id)
        val shown = DateFormat.getDateTimeInstance().apply { timeZone = TimeZone.getTimeZone("GMT+05:30") }
        // The expected time is built to the minute: month index 4 is May, and 10:20 UTC shows as
        // 15:50 in GMT+05:30.
        assertEquals(shown.format(GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(2024, 4, 1, 10, 20) }.time), text(R.id.txtVoteDate).text)
        assertEquals("Cat Calling", text(R.id.txtVoteSubtitle).text)
        assertEquals(View.GONE, card.findViewById<View>(R.id.delete_group).visibility)
    }

    @Test
    fun reverseGeocodedFieldHoldingNullReadsAsAbsent() {
        // A JSON null value must come back as Kotlin null, not as the text "null".
        assertNull(JsonParser.parseString("""{"road": null}""").asJsonObject.getStringOrNull("road"))
    }
}
