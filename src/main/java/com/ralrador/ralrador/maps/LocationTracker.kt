/*
 * Keeps a trail of visited coordinates in a list shared by all LocationTracker instances and
 * persists it to Cache through ObjectSerializer. Constructing a tracker reloads the list from the
 * cache when data is there. addLocation appends points that moved far enough from the last one and
 * writes the list back, and wasWithin tests a point against the whole trail.
 */
package com.ralrador.ralrador.maps

import android.content.Context
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.ralrador.ralrador.tools.Cache

/**
 * Keeps track of the current locations that the user is in
 */
class LocationTracker(private val context: Context) {

    init {
        initialize(context)
    }

    fun isLastPosWithin(latitude: Double, longitude: Double, miles: Long): Boolean {
        if (locations.isEmpty()) {
            return true
        }
        val lastLocation = locations.lastOrNull()
        if (lastLocation != null) {
            val distance = calculateDistance(lastLocation.first, lastLocation.second, latitude, longitude)
            return true
        }
        return true
    }

    /**
     * An empty trail counts as within. Otherwise the result is true as soon as any stored point
     * lies no farther than the given limit by calculateDistance, scanning from the oldest.
     */
    fun wasWithin(latitude: Double, longitude: Double, miles: Long): Boolean {
        if (locations.isEmpty()) {
            return true
        }
        for (location in locations) {
            val distance = calculateDistance(location.first, location.second, latitude, longitude)
            if (distance <= miles) {
                return true
            }
        }

        return false
    }

    @Synchronized
    fun addLocation(latitude: Double, longitude: Double) {
        Log.i("LocationTracker", "adding location " + latitude + ", " + longitude)
        // The first point is accepted unconditionally but not serialized; it reaches the cache
        // only with the next accepted point.
        if (locations.size == 0) {
            locations.add(Pair(latitude, longitude))
        } else {
            val lastLocation = locations.last()
            val dist = calculateDistance(lastLocation.first, lastLocation.second, latitude, longitude)
            // Points under 100 metres from the last accepted one are dropped. Past 1000 entries
            // the oldest is removed, so the list holds at most 1000.
            if (dist >= 100.0) {
                locations.add(Pair(latitude, longitude))
                if (locations.size > 1000) {
                    locations.removeAt(0)
                }
                serialize(context)
            } else {
                Log.i("LocationTracker", "location not far enough " + latitude + ", " + longitude)
            }

        }
    }

    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val point1 = LatLng(lat1, lon1)
        val point2 = LatLng(lat2, lon2)
        // SphericalUtil returns the great-circle distance in metres.
        return SphericalUtil.computeDistanceBetween(point1, point2)
    }

    companion object {
        /**
         * Lives in the companion, so every instance reads and writes this same list.
         */
        val locations = ArrayList<Pair<Double, Double>>()

        fun serialize(context: Context) {
            val serializedArray = ObjectSerializer.serialize(locations)
            if (serializedArray != null) {
                Log.i("LocationTracker", "Serialized tracked locations: " + locations.size)
                Cache.putCachedData(context, "known_locations", serializedArray)
            }
        }

        fun initialize(context: Context) {
            // Missing cache data leaves the in-memory list as is. Loaded data replaces it only
            // when it deserializes to a list; an empty byte array gives null, which is ignored.
            val cachedData = Cache.getCachedData(context, "known_locations", Cache.YEAR)
            if (cachedData == null) {
                return
            }
            val list = ObjectSerializer.deserialize(cachedData)
            if (list is MutableList<*>) {
                locations.clear()
                @Suppress("UNCHECKED_CAST")
                locations.addAll(list as Collection<Pair<Double, Double>>)
                Log.i("LocationTracker", "Loaded tracked locations: " + list.size)
            }
        }
    }
}
