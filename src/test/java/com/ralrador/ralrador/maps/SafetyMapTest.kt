/*
 * Drives the main screen end to end against the backend: tips with pictures, suggestions, safe and
 * unsafe votes, the crime heatmap, the CSI link, shelters and read-aloud. Each test logs users in
 * and seeds data through MapKit, opens the screen at a spot, then clicks and polls with await. The
 * points label is checked as a running total after each credited action. The private helpers wait
 * for the first card in infoLayout, for the first row of its list, and for the location label to
 * fill in.
 */
package com.ralrador.ralrador.maps

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.ralrador.ralrador.ImageViewerActivity
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.api.HttpMethodType.GET
import com.ralrador.ralrador.api.HttpMethodType.POST
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.maps.MapKit.app
import com.ralrador.ralrador.maps.MapKit.await
import com.ralrador.ralrador.maps.MapKit.call
import com.ralrador.ralrador.maps.MapKit.click
import com.ralrador.ralrador.maps.MapKit.login
import com.ralrador.ralrador.maps.MapKit.markerAt
import com.ralrador.ralrador.maps.MapKit.open
import com.ralrador.ralrador.maps.MapKit.openMain
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SafetyMapTest {
    /**
     * These pairs are spread into requests so the seeded items carry the same place fields that
     * login sends for the user's location.
     */
    private fun place(name: String) = arrayOf("country" to "Testland", "city" to "Testville", "location" to name)

    private fun MainActivity.points() = binding.textViewPoints.text.toString()
    private fun MainActivity.card() = await { binding.infoLayout.getChildAt(0) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString().trim()
    /**
     * findViewById gives null while the shown card has no list, so await keeps polling until a
     * list row exists.
     */
    private fun MainActivity.firstRow() = await { card().findViewById<RecyclerView>(R.id.infoList)?.getChildAt(0) }
    /**
     * Waits until the location label's text contains "///".
     */
    private fun MainActivity.awaitWords() = await { binding.textViewLocation.text.takeIf { "///" in it } }

    @Test
    fun tipsOnTheMapShowTheirPictureAndTipsAndSuggestionsTakeVotes() {
        val spot = LatLng(10.0, 20.0)
        val tipAt = LatLng(10.001, 20.0)
        login("Bo")
        var shared: JSONObject? = null
        // The call helper has no image parameter, so this tip is shared with
        // submitRequestWithImage; a 4×4 bitmap is enough to carry an image.
        Server(app).submitRequestWithImage(Service.SHARE_TIP, "tip_image", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
            mapOf("latitude" to tipAt.latitude, "longitude" to tipAt.longitude, "description" to "Well lit at night")) { json, _, _ -> shared = json }
        val tip = await { shared }.getJSONObject("data")
        call(Service.SHARE_TIP, POST, "latitude" to 10.01, "longitude" to 20.01, "description" to "Walk on the main road", "type" to "suggestion", *place("Hillside"))
        // Ana logs in after Bo has shared, so every later click is credited to Ana. Her place,
        // Hillside, matches the suggestion's location.
        login("Ana", spot, "Hillside")
        val main = openMain(spot)

        // The tip sits 0.001° north of the spot, about 111 m.
        val card = main.open(tipAt)
        assertEquals("Well lit at night", card.text(R.id.textViewDescription))
        card.click(R.id.buttonViewPicture)
        val viewer = shadowOf(app).nextStartedActivity
        // The viewer intent carries the image URL under the same key the backend returned for the
        // tip.
        assertEquals(tip.getString("3x_tip_image"), viewer.getStringExtra("3x_tip_image"))
        // Building the viewer from that intent checks that it starts with what the card passed.
        Robolectric.buildActivity(ImageViewerActivity::class.java, viewer).setup()
        card.click(R.id.imageButtonLike)
        // A like credits one point, so the label goes from empty to "1".
        await { main.points().takeIf { it == "1" } }
        // The upvote is confirmed on the backend, not just in the UI.
        assertEquals(1, call(Service.GET_TIP, GET, "tip" to tip.getInt("id")).getJSONObject("data").getInt("upvotes"))

        main.awaitWords()
        main.binding.imageButtonSuggests.performClick()
        val row = main.firstRow()
        assertEquals("Walk on the main road", row.text(R.id.textViewDescription))
        row.click(R.id.imageButtonDislike)
        // A dislike on the suggestion also credits one point: 1 becomes 2.
        await { main.points().takeIf { it == "2" } }
    }

    @Test
    fun sharingATipOrASuggestionCreditsPoints() {
        val spot = LatLng(12.0, 22.0)
        login("Cy", spot, "Beachside")
        val main = openMain(spot)
        main.awaitWords()
        // Fills the newest dialog, presses share and waits until the sharing layout shows. That
        // layout is what the test treats as the end of a share.
        fun share(text: String) {
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.editTextTip).setText(text)
            dialog.findViewById<View>(R.id.dialogButtonShare).performClick()
            await { dialog.findViewById<View>(R.id.clSharingLayout).takeIf { it.visibility == View.VISIBLE } }
        }
        main.binding.imageButtonComment.performClick()
        share("Busy bus stop")
        // A shared tip credits 5 points.
        assertEquals("5", main.points())
        // The new tip's marker appears at the user's own position.
        main.markerAt(spot)

        main.binding.imageButtonSuggests.performClick()
        // The suggestions card's add button opens the same share dialog used for tips.
        main.card().click(R.id.buttonAdd)
        share("Take the lit path")
        // A shared suggestion also credits 5 points, so the total is 10.
        assertEquals("10", main.points())
        main.binding.imageButtonSuggests.performClick()
        assertEquals("Take the lit path", main.firstRow().text(R.id.textViewDescription))
    }

    @Test
    fun safeAndUnsafeVotesAreCastShownOpenedAnsweredAndDeleted() {
        val spot = LatLng(14.0, 24.0)
        val theirs = LatLng(14.001, 24.0)
        login("Di")
        // Di votes unsafe near the spot with reason id 3; the card opened later must show that
        // reason's title.
        call(Service.CREATE_UNSAFE_VOTE, POST, "latitude" to theirs.latitude, "longitude" to theirs.longitude, "unsafe_reason_id" to 3)
        login("Ed")
        val main = openMain(spot)

        // Each vote's thank-you card states the points the vote was credited.
        main.binding.imageButtonSafe.performClick()
        // A safe vote credits 5 points, and its thank-you dialog states "5 points".
        await { main.points().takeIf { it == "5" } }
        assertEquals("5 points", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textViewPoints).text)
        main.binding.imageButtonNotSafe.performClick()
        // The wait lasts until all 10 reason rows exist, so the row at index 1 is present when it
        // is clicked.
        val reasons = await { main.card().findViewById<LinearLayout>(R.id.reasonsLayout)?.takeIf { it.childCount == 10 } }
        reasons.getChildAt(1).performClick()
        await { main.points().takeIf { it == "10" } }
        assertEquals("5 points", main.card().text(R.id.textViewPoints))
        // Ed's safe and unsafe votes both land at the spot, giving two markers there.
        await { main.googleMap!!.markers.filter { it.position == spot }.takeIf { it.size == 2 } }

        val card = main.open(theirs)
        assertEquals("Poor Lighting", card.text(R.id.txtVoteSubtitle))
        assertTrue(card.text(R.id.txtVoteDate).isNotEmpty())
        // Liking another user's vote credits one point: 10 becomes 11.
        card.click(R.id.imageButtonLike)
        await { main.points().takeIf { it == "11" } }
        // The card's tag holds the Vote it shows, and that Vote's id is used to read the upvote
        // count from the backend.
        assertEquals(1, call(Service.GET_VOTE, GET, "vote_id" to card.tag.let { (it as Vote).id }).getJSONObject("data").getInt("upvotes"))

        main.open(spot).click(R.id.btnDeleteVote)
        // Deleting one of Ed's two votes leaves one marker at the spot.
        await { main.googleMap!!.markers.filter { it.position == spot }.takeIf { it.size == 1 } }
    }

    @Test
    fun crimeHeatmapAndCsiButton() {
        val spot = LatLng(16.0, 26.0)
        login("Fay")
        call(Service.MAP_INCIDENTS, POST, "latitude" to 16.001, "longitude" to 26.0, "type" to "assault")
        call(Service.GET_CSI, POST, "url" to "http://127.0.0.1/csi/16", "latitude" to 16.01, "longitude" to 26.0)
        val main = openMain(spot)

        // The CSI button only becomes visible once CSI data has loaded, so the test waits for it
        // before clicking.
        await { main.binding.imageButtonCSI.takeIf { it.visibility == View.VISIBLE } }.performClick()
        val csi = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1/csi/16", csi.action to csi.dataString)

        main.binding.imageButtonIncidents.performClick()
        // The first click adds the heatmap overlay and shows the legend; the second click removes
        // both.
        await { main.googleMap!!.tileOverlays.singleOrNull() }
        assertEquals(View.VISIBLE, main.binding.mapLegends.visibility)
        main.binding.imageButtonIncidents.performClick()
        assertEquals(0 to View.GONE, main.googleMap!!.tileOverlays.size to main.binding.mapLegends.visibility)
    }

    @Test
    fun sheltersComeFromOverpassAndOpenWithTheirWords() {
        val spot = LatLng(18.0, 28.0)
        val police = LatLng(18.002, 28.0)
        login("Gus")
        call(Service.GET_SHELTERS, POST, "name" to "CENTRAL POLICE", "latitude" to police.latitude, "longitude" to police.longitude,
            "type" to "police", "phone" to "000", "address" to "1 Main St")
        val main = openMain(spot)

        val card = main.open(police)
        // The shelter's upper-case name is shown in title case.
        assertEquals("Central Police", card.text(R.id.txtShelterName))
        // The address line is filled in asynchronously and must end up holding both the street and
        // the "///" text.
        await { card.text(R.id.txtShelterAddress).takeIf { "1 Main St" in it && "///" in it } }
        card.click(R.id.buttonOpenInMaps)
        // Open in maps starts a geo: URI built from the shelter's coordinates.
        assertEquals("geo:18.002,28.0", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun descriptionAndSuggestionForTheMapCentreAreReadAloud() {
        val spot = LatLng(20.0, 30.0)
        login("Hal", spot, "Riverside")
        call(Service.SHARE_TIP, POST, "latitude" to 20.0, "longitude" to 30.0, "description" to "Quiet streets", *place("Riverside"))
        call(Service.SHARE_TIP, POST, "latitude" to 20.0, "longitude" to 30.0, "description" to "Keep to the main road", "type" to "suggestion", *place("Riverside"))
        val main = openMain(spot)
        // The location label is the place name, then a line break, then text beginning with "///".
        assertTrue(main.awaitWords().startsWith("Riverside\n///"))

        main.binding.imageButtonInfo.performClick()
        // The info button's card shows the place's description, titled with the place name.
        val card = await { main.card().takeIf { it.text(R.id.textViewDescription) == "Quiet streets" } }
        assertEquals("Riverside", card.text(R.id.textViewTitle))
        card.click(R.id.imageButtonSound)
        // The sound button speaks the description through the screen's text-to-speech engine.
        assertEquals("Quiet streets", shadowOf(main.tts).lastSpokenText)

        main.binding.imageButtonLocationInfo.performClick()
        val suggestion = await { main.card().takeIf { it.text(R.id.textViewDescription) == "Keep to the main road" } }
        // The location-info button's card shows the suggestion under the jeni_suggests title.
        assertEquals(main.getString(R.string.jeni_suggests), suggestion.text(R.id.textViewTitle))
    }
}
