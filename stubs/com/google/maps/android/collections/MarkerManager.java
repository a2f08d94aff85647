// Stand-in for android-maps-utils' marker manager: markers in named groups (collections) on one map, each group
// with its own click listener; onMarkerClick passes a click to the group that owns the marker.
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MarkerManager implements GoogleMap.OnMarkerClickListener {
    private final GoogleMap map;
    private final List<Collection> collections = new ArrayList<>();

    /**
     * The manager does not register itself with the map, so a click reaches onMarkerClick only if
     * the app registers it; the real manager sets itself as the map's marker click listener.
     */
    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        Collection collection = new Collection();
        collections.add(collection);
        return collection;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        for (Collection collection : collections) {
            if (collection.markers.contains(marker) && collection.onMarkerClickListener != null) {
                return collection.onMarkerClickListener.onMarkerClick(marker);
            }
        }
        return false;
    }

    public class Collection {
        private final Set<Marker> markers = new HashSet<>();
        private GoogleMap.OnMarkerClickListener onMarkerClickListener;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            return marker;
        }

        public void clear() {
            for (Marker marker : markers) marker.remove();
            markers.clear();
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            onMarkerClickListener = listener;
        }
    }
}
