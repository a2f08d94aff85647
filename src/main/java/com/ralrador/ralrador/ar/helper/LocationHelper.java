/*
 * Turns a geodetic fix into earth-centred Cartesian metres, then expresses the offset between two
 * such points along the local east, north and up axes of the first point. WGS84toECEF is called
 * once for the viewer and once for each target. ECEFtoENU then takes both results together with
 * the viewer's Location, whose latitude and longitude fix the rotation. Both methods are static
 * and share only the two ellipsoid constants.
 */
package com.ralrador.ralrador.ar.helper;

import android.location.Location;

/**
 * Converts WGS84 positions to earth-centred (ECEF) and local east-north-up (ENU) coordinates.
 */
public class LocationHelper {
    private static final double WGS84_A = 6378137.0;                 // semi-major axis, metres
    private static final double WGS84_E2 = 0.00669437999014;         // first eccentricity squared

    public static float[] WGS84toECEF(Location location) {
        double radLat = Math.toRadians(location.getLatitude());
        double radLon = Math.toRadians(location.getLongitude());
        double cosLat = Math.cos(radLat);
        double sinLat = Math.sin(radLat);
        // Prime vertical radius of curvature at this latitude. At the equator sinLat is 0, so n
        // equals WGS84_A, and latitude 0, longitude 0, altitude 0 gives (6378137, 0, 0).
        double n = WGS84_A / Math.sqrt(1.0 - WGS84_E2 * sinLat * sinLat);
        double alt = location.getAltitude();
        return new float[]{
                (float) ((n + alt) * cosLat * Math.cos(radLon)),
                (float) ((n + alt) * cosLat * Math.sin(radLon)),
                (float) ((n * (1.0 - WGS84_E2) + alt) * sinLat)
        };
    }

    /** Returns {east, north, up, 1}, ready for a 4x4 matrix product. */
    public static float[] ECEFtoENU(Location currentLocation, float[] ecefCurrentLocation, float[] ecefPOI) {
        double radLat = Math.toRadians(currentLocation.getLatitude());
        double radLon = Math.toRadians(currentLocation.getLongitude());
        float cosLat = (float) Math.cos(radLat);
        float sinLat = (float) Math.sin(radLat);
        float cosLon = (float) Math.cos(radLon);
        float sinLon = (float) Math.sin(radLon);
        // The subtraction order gives the vector from the viewer to the target, so a target due
        // north of the viewer yields a positive north value.
        float dx = ecefPOI[0] - ecefCurrentLocation[0];
        float dy = ecefPOI[1] - ecefCurrentLocation[1];
        float dz = ecefPOI[2] - ecefCurrentLocation[2];
        // Rows of the ECEF-to-ENU rotation at the viewer's latitude and longitude; the viewer's
        // altitude does not enter the rotation.
        float east = -sinLon * dx + cosLon * dy;
        float north = -sinLat * cosLon * dx - sinLat * sinLon * dy + cosLat * dz;
        float up = cosLat * cosLon * dx + cosLat * sinLon * dy + sinLat * dz;
        return new float[]{east, north, up, 1};
    }
}
