package com.ralrador.ralrador.maps

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterItem

/**
 * Default ClusterItem for map markers: empty title and snippet and z-index 1. Subclasses supply
 * the icon and may override the no-op onMarkerRendered hook.
 */
abstract class MapItem: ClusterItem {
    override fun getTitle(): String {
        return ""
    }
    override fun getSnippet(): String {
        return ""
    }
    override fun getZIndex(): Float? {
        return 1f
    }

    abstract fun getMarkerIcon(): BitmapDescriptor?

    open fun onMarkerRendered(marker: Marker) { }
}
