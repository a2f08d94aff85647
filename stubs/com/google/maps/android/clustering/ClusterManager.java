// Stand-in for android-maps-utils' cluster manager: keeps the items (getAlgorithm), draws them through its
// renderer on cluster(), and passes a click on an item's marker to the item click listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

public class ClusterManager<T extends ClusterItem> {
    private final GoogleMap map;
    private final MarkerManager.Collection markers;
    private final Algorithm<T> algorithm = new Algorithm<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        this.map = map;
        this.markers = markerManager.newCollection();
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
        markers.setOnMarkerClickListener(marker -> {
            T item = renderer.getClusterItem(marker);
            return item != null && onClusterItemClickListener != null
                    && onClusterItemClickListener.onClusterItemClick(item);
        });
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public Algorithm<T> getAlgorithm() {
        return algorithm;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void addItem(T item) {
        algorithm.addItem(item);
    }

    public void clearItems() {
        algorithm.clearItems();
    }

    /** Redraws the items, grouped for the map's current zoom. */
    public void cluster() {
        // Items are grouped and drawn at once on the calling thread; the real manager clusters in
        // a background task and renders afterwards.
        renderer.onClustersChanged(algorithm.getClusters(map.getCameraPosition().zoom));
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }
}
