/*
 * Holds one AR target: a name, a Location built from the given latitude, longitude and altitude,
 * and two mutable display fields, a flag and a marker bitmap, that are set after construction.
 */
package com.ralrador.ralrador.ar.model;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * A named place shown in the AR view, with its marker bitmap.
 */
public class ARPoint {
    private final Location location;
    private final String name;
    /**
     * Stays false until setSafe is called.
     */
    private boolean safe;
    /**
     * Stays null until setBitmap is called.
     */
    private Bitmap bitmap;

    public ARPoint(String name, double lat, double lng, double altitude) {
        this.name = name;
        location = new Location("ARPoint");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(altitude);
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Builds a new LatLng on each call and drops the altitude.
     */
    public LatLng getLatLng() {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public String getName() {
        return name;
    }

    public boolean isSafe() {
        return safe;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
