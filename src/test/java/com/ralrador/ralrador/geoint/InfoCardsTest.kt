/*
 * Seeds the backend with a health item and a travel advisory through MapKit's call helper, then
 * opens the main screen and checks the list cards behind the health, alerts and points buttons.
 * Login comes first because call sends each request as the logged-in user. The firstRow helper
 * clicks a button and then polls with await until the matching card and its first row exist.
 * Time-zone handling makes the advisory's UTC time show in a fixed device zone.
 */
package com.ralrador.ralrador.geoint

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.api.HttpMethodType.GET
import com.ralrador.ralrador.api.HttpMethodType.POST
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.maps.MapKit.app
import com.ralrador.ralrador.maps.MapKit.await
import com.ralrador.ralrador.maps.MapKit.call
import com.ralrador.ralrador.maps.MapKit.login
import com.ralrador.ralrador.maps.MapKit.openMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.util.GregorianCalendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class InfoCardsTest {
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Presses [button] and waits for the first row of the list card it opens. */
    private fun MainActivity.firstRow(button: View, title: Int): View {
        button.performClick()
        return await {
            // The title check stops a card that is still showing from an earlier button from being
            // taken as the new one. Until the right card and its first list row both exist, the
            // lambda yields null and await keeps idling.
            binding.infoLayout.getChildAt(0)?.takeIf { it.text(R.id.textViewTitle) == getString(title) }
                ?.findViewById<RecyclerView>(R.id.infoList)?.getChildAt(0)
        }
    }

    @Test
    fun healthNewsAdvisoriesAndLeaderboardShowWhatTheBackendHolds() {
        login("Kim")
        call(Service.HEALTH, POST, "title" to "Measles outbreak", "url" to "http://127.0.0.1/health/1", "source" to "WHO",
            "disease" to "Measles", "country" to "Testland")
        call(Service.ADVISORIES, POST, "title" to "Floods", "summary" to "Avoid the river", "url" to "http://127.0.0.1/adv/1",
            "source" to "Civil defence", "date_added" to "2024-03-01T10:00:00Z")
        val main = openMain(LatLng(24.0, 34.0))

        val health = main.firstRow(main.binding.imageButtonHealth, R.string.health)
        // The country line joins source and country, so "WHO" and "Testland" are expected as "WHO
        // / Testland".
        assertEquals(listOf("Measles outbreak", "Measles", "WHO / Testland"),
            listOf(R.id.textViewTitle, R.id.textViewDisease, R.id.textViewCountry).map { health.text(it).trim() })
        health.findViewById<View>(R.id.buttonViewLink).performClick()
        assertEquals("http://127.0.0.1/health/1", shadowOf(app).nextStartedActivity.dataString)

        val zone = TimeZone.getDefault()
        // The default zone is switched only while the card binds, and the finally block restores
        // it even if await times out.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30")) // the device's zone; the advisory's time is UTC
        val advisory = try { main.firstRow(main.binding.imageButtonAlerts, R.string.advisories) } finally { TimeZone.setDefault(zone) }
        val shown = DateFormat.getDateTimeInstance().apply { timeZone = TimeZone.getTimeZone("GMT+05:30") }
        // The month index is zero-based, so 2 is March. clear() drops the current time's seconds
        // and milliseconds. 2024-03-01 10:00 UTC formats as 15:30 in GMT+05:30.
        val added = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(2024, 2, 1, 10, 0) }.time
        assertEquals(listOf("Floods", "Avoid the river", "Civil defence", shown.format(added)),
            listOf(R.id.textViewTitle, R.id.textViewDescription, R.id.textViewSource, R.id.textDate).map { advisory.text(it) })

        // The first leaderboard entry is read from the backend rather than fixed in the test, so
        // the expected name and points follow whatever the backend ranks first, shown with rank
        // "1.".
        val top = call(Service.LEADERBOARD, GET).getJSONArray("data").getJSONObject(0)
        val first = main.firstRow(main.binding.pointsLayout, R.string.leaderboard)
        assertEquals(listOf(top.getString("user"), "1.", top.getString("points")),
            listOf(R.id.txtUserName, R.id.txtUserRank, R.id.txtUserPoints).map { first.text(it) })
    }
}
