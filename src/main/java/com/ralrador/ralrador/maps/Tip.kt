/*
 * Models one tip as a map item at a fixed position and keeps the raw JSON it was parsed from. The
 * display fields below start empty or zero, and toTip fills them after construction. Equality and
 * hashing use only the position and that JSON, so these mutable fields never affect identity.
 */
package com.ralrador.ralrador.maps

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.ralrador.ralrador.MainActivity
import org.json.JSONObject

class Tip(private val location: LatLng, private val data: JSONObject) : MapItem() {

    var id = 0
    var name : String = ""
    var description : String = ""
    var userImage : String = ""
    var image : String = ""
    var userId : Int = 0
    var upvotes : Int = 0
    var downvotes : Int = 0

    override fun getPosition(): LatLng {
        return location
    }

    override fun getMarkerIcon() : BitmapDescriptor? {
        // The marker icon comes from MainActivity's shared cache under "BITMAP_TIP", and the
        // result is nullable.
        return MainActivity.bitmapCache["BITMAP_TIP"]
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Tip) return false

        if (location != other.location) return false
        // org.json's JSONObject does not override equals, so this is reference equality: two tips
        // match only when they share the same JSONObject instance.
        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        var result = location.hashCode()
        result = 31 * result + data.hashCode()
        return result
    }

    override fun toString(): String {
        return "Tip(location=$location, data=$data)"
    }


}
