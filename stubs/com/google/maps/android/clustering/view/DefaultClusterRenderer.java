// Stand-in for android-maps-utils' cluster renderer: a group of at least minClusterSize items becomes one marker
// titled with its size at the group's centre, any other item its own marker, with the app's two item hooks.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final ClusterManager<T> clusterManager;
    private final Map<Marker, T> itemByMarker = new HashMap<>();
    private int minClusterSize = 4;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    public int getMinClusterSize() {
        return minClusterSize;
    }

    public void setMinClusterSize(int minClusterSize) {
        this.minClusterSize = minClusterSize;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    /** The item a marker shows, or null for a cluster marker. */
    public T getClusterItem(Marker marker) {
        return itemByMarker.get(marker);
    }

    /** Replaces the drawn markers with these groups. */
    public void onClustersChanged(Collection<List<T>> clusters) {
        clusterManager.getMarkerCollection().clear();
        itemByMarker.clear();
        for (List<T> cluster : clusters) {
            if (cluster.size() >= minClusterSize) {
                double lat = 0, lng = 0;
                for (T item : cluster) {
                    lat += item.getPosition().latitude / cluster.size();
                    lng += item.getPosition().longitude / cluster.size();
                }
                // This stub gives a cluster marker only a title with the count, whereas the
                // library draws the count into the marker's icon.
                clusterManager.getMarkerCollection().addMarker(
                        new MarkerOptions().position(new LatLng(lat, lng)).title(String.valueOf(cluster.size())));
                continue;
            }
            for (T item : cluster) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition())
                        .title(item.getTitle()).snippet(item.getSnippet());
                onBeforeClusterItemRendered(item, options);
                Marker marker = clusterManager.getMarkerCollection().addMarker(options);
                itemByMarker.put(marker, item);
                onClusterItemRendered(item, marker);
            }
        }
    }
}
