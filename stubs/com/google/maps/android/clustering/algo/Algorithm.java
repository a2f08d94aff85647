// Stand-in for android-maps-utils' clustering algorithm: keeps the items and groups them on a grid of
// 100-pixel cells at the map's zoom.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Algorithm<T extends ClusterItem> {
    private static final double CELL_PIXELS = 100;

    private final List<T> items = new ArrayList<>();

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public Collection<T> getItems() {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** The items in groups, one per grid cell (world of 256 * 2^zoom pixels, Web Mercator). */
    public Collection<List<T>> getClusters(float zoom) {
        double worldPixels = 256 * Math.pow(2, zoom);
        Map<String, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            double x = (item.getPosition().longitude + 180) / 360;
            double sinLat = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(item.getPosition().latitude))));
            double y = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
            String cell = (long) Math.floor(x * worldPixels / CELL_PIXELS) + ":"
                    + (long) Math.floor(y * worldPixels / CELL_PIXELS);
            cells.computeIfAbsent(cell, k -> new ArrayList<>()).add(item);
        }
        // Groups are plain lists in this stub, whereas android-maps-utils returns Cluster objects
        // that also carry a position.
        return cells.values();
    }
}
