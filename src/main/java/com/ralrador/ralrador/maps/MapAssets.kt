/*
 * Sets up a clustered marker layer on the activity's GoogleMap. Construction builds a
 * ClusterManager with a WSRenderer and a click handler that shows an info panel for the tapped
 * item and pans to it. refresh is gated by a minimum zoom and by addTo having been called, and
 * records the map centre in last before any update runs. While an update is running, further
 * refreshes only set a pending flag, which the inUpdate setter replays.
 */
package com.ralrador.ralrador.maps

import android.util.Log
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.collections.MarkerManager
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.api.Server

/**
 * Base for a map layer whose markers are clustered. Subclasses implement update() and set
 * inUpdate to true/false around their work so refreshes that arrive meanwhile are coalesced.
 */
abstract class MapAssets(val mainActivity: MainActivity,
                         manager: MarkerManager) {
    val server = Server(mainActivity)
    var last: LatLng
        get() {
            return field
        }
        private set
    private var minZoom: Int

    fun setMinZoom(minZoom: Int) {
        this.minZoom = minZoom
    }

    protected abstract fun update()

    var clusterManager: ClusterManager<MapItem>? = null
        private set

    private var active: Boolean
    protected var inUpdate: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // Example: three refresh calls during one update set updateTriggered once. Clearing
            // inUpdate then runs update a single time, and it sees the newest last.
            if (!field && updateTriggered) {
                updateTriggered = false
                update()
            }
        }
    private var updateTriggered :Boolean

    open fun setupInfoContentView(mapItem: MapItem, view: View) { }
    open fun getInfoContentFor(mapItem: MapItem): View? {
        return null
    }

    private fun setupInfoContent(mapItem: MapItem) {
        val infoContentView = getInfoContentFor(mapItem)
        if (infoContentView != null) {

            infoContentView.tag = mapItem
            setupInfoContentView(mapItem, infoContentView)
            infoContentView.setOnClickListener {
                mainActivity.hideInfoLayout()
            }

            mainActivity.showInfoLayout(infoContentView)
            val map = mainActivity.googleMap
            if (map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(mapItem.getPosition()))
            }
        }
    }

    init {
        this.active = false
        // inUpdate was already false from its declaration, so the setter returns early here and
        // never reads updateTriggered before it is initialised.
        this.inUpdate = false
        this.updateTriggered = false
        this.clusterManager = null
        this.minZoom = 12
        this.last = LatLng(0.0, 0.0)
        // Any failure here, including a null googleMap reaching the !! below, is only logged.
        // clusterManager may then stay null or keep its default renderer.
        try {
            clusterManager = ClusterManager(mainActivity, mainActivity.googleMap, manager)
            clusterManager?.setOnClusterItemClickListener {
                    clickedClusterItem: MapItem? ->

                Log.i("MapAssets", "cluster item clicked " + clickedClusterItem)
                mainActivity.hidePinsLayout()
                setupInfoContent(clickedClusterItem!!)

                // Returning true tells ClusterManager the click is consumed.
                true
            }
            clusterManager!!.renderer = WSRenderer(
                mainActivity,
                mainActivity.googleMap!!,
                clusterManager!!
            )
        } catch (e: Exception) {
            Log.w("Maps", "init() error", e)
        }
    }

    fun addTo(googleMap: GoogleMap) {
        active = true
    }

    fun refresh() {
        // Zoom is checked before the active flag, and last changes only after both pass, so it
        // holds the centre of the most recent accepted refresh.
        if (mainActivity.lastZoom < minZoom) {
            Log.i("Maps", "max zoom ${mainActivity.lastZoom} > $minZoom")
            return
        }
        val latLng = mainActivity.centreLocation
        if (!active) {
            return
        }
        last = latLng
        if (!inUpdate) {
            update()
        } else {
            updateTriggered = true
        }
    }

}
