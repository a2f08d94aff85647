// Stand-in for android-maps-utils' heatmap point: a position with an intensity.
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.LatLng;

public class WeightedLatLng {
    final LatLng latLng;
    final double intensity;

    public WeightedLatLng(LatLng latLng, double intensity) {
        this.latLng = latLng;
        // This stub keeps a negative intensity, whereas the library replaces it with 1.
        this.intensity = intensity;
    }
}
