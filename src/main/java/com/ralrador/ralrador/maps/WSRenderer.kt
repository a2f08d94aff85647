/*
 * Customizes how the clustering library draws map items: groups form only from five or more items,
 * each single marker takes the icon its item supplies, and the item receives its marker once
 * drawn.
 */
package com.ralrador.ralrador.maps

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class WSRenderer constructor(context: Context, map: GoogleMap, manager: ClusterManager<MapItem>) :
    DefaultClusterRenderer<MapItem>(context, map, manager) {

    init {
        minClusterSize = 5
    }

    override fun onBeforeClusterItemRendered(item: MapItem, markerOptions: MarkerOptions) {
        markerOptions.icon(item.getMarkerIcon())
    }

    override fun onClusterItemRendered(item: MapItem, marker: Marker) {
        item.onMarkerRendered(marker)
    }
}
