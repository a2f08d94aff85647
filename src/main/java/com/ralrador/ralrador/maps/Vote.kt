/*
 * Holds a vote at a map location and gives its position and optional icon to the MapItem base,
 * along with mutable counts and ids. Equality, hashing and text use only the constructor values.
 */
package com.ralrador.ralrador.maps

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject

class Vote(val location: LatLng, val data: JSONObject, val icon: BitmapDescriptor?, val markerTitle: String): MapItem() {
    /**
     * These mutable fields are left out of equals and hashCode, so changing counts or ids never
     * changes how a Vote hashes or compares.
     */
    var type: String = "Unknown"
    var safe = true
    var upvotes: Int = 0
    var downvotes: Int = 0
    var userId: Int = 0
    var id: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Vote) return false

        if (location != other.location) return false
        if (data != other.data) return false
        if (icon != other.icon) return false
        if (markerTitle != other.markerTitle) return false

        return true
    }

    override fun hashCode(): Int {
        var result = location.hashCode()
        result = 31 * result + data.hashCode()
        // A null icon adds 0, so two votes that both lack an icon hash alike, as equals requires.
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + markerTitle.hashCode()
        return result
    }

    override fun toString(): String {
        return "Vote(location=$location, data=$data, icon=$icon, markerTitle=$markerTitle)"
    }

    override fun getPosition(): LatLng {
        return location
    }

    /**
     * Returns null when the vote was built without an icon.
     */
    override fun getMarkerIcon(): BitmapDescriptor? {
        return icon
    }
}
