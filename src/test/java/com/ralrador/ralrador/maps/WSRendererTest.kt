/*
 * Checks WSRenderer with a real ClusterManager on a SupportMapFragment hosted in a plain
 * FragmentActivity. Four items are drawn as separate markers, and each item's onMarkerRendered
 * receives its own marker. Adding a fifth item replaces them with one cluster marker titled with
 * the count.
 */
package com.ralrador.ralrador.maps

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.collections.MarkerManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WSRendererTest {
    @Test
    fun fewerThanFiveItemsAreDrawnSingly() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SupportMapFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        var map: GoogleMap? = null
        fragment.getMapAsync { map = it }
        // Idling runs the getMapAsync callback, so map is set before it is used.
        shadowOf(Looper.getMainLooper()).idle()
        map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-33.86, 151.2), 15f))
        val clusterManager = ClusterManager<MapItem>(activity, map, MarkerManager(map))
        clusterManager.renderer = WSRenderer(activity, map!!, clusterManager)
        val rendered = ArrayList<Marker>()
        fun vote(n: Int) = object : MapItem() {
            // Item n sits 0.00001° × n east, about a metre apart at zoom 15, so all items fall
            // close enough to group.
            override fun getPosition() = LatLng(-33.86, 151.2 + n * 0.00001)
            override fun getMarkerIcon() = null
            override fun onMarkerRendered(marker: Marker) { rendered.add(marker) }
        }
        (1..4).forEach { clusterManager.addItem(vote(it)) }
        clusterManager.cluster()
        assertEquals(4, map!!.markers.size)
        // Every marker on the map was reported through onMarkerRendered, in the same order.
        assertEquals(map!!.markers, rendered)
        clusterManager.addItem(vote(5))
        clusterManager.cluster()
        // With five items there is a single marker, and its title is the item count.
        assertEquals(listOf("5"), map!!.markers.map { it.title })
    }
}
