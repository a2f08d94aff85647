/*
 * Presents one map place, built from a JSON object of tags, as a MapItem whose pin, title and
 * snippet come from those tags. The pin image is keyed by brand or amenity type and looked up in
 * MainActivity.bitmapCache; on a miss the branded pin is decoded from app resources, while other
 * pins are fetched with Picasso and the generic "shelter" pin stands in meanwhile. Rendering hands
 * over the marker, which is kept in state so that later loads can update its icon.
 */
package com.ralrador.ralrador.maps

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Log
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.tools.px
import org.json.JSONObject

data class OpenStreetMapPlace(
    val location: LatLng,
    val data: JSONObject,
    private val context: Context
) : MapItem() {

    /**
     * Null until onMarkerRendered runs, so an earlier getMarkerIcon call only returns a descriptor
     * and sets no icon.
     */
    private var marker: Marker? = null
    private var pinTarget: Target? = null
    override fun getMarkerIcon(): BitmapDescriptor? = loadPinImage(marker)
    override fun getPosition(): LatLng = location

    private val brand: String get() = data.optString("brand")
    val address
        get(): String {
            val street = data.optString("addr:street")
            val city = data.optString("addr:city")
            val country = data.optString("addr:country")
            // optString yields "" for absent keys, so housenumber "12", street "Main St", postcode
            // "2000", city "Sydney" and no country give "12 Main St\n2000 Sydney ".
            return "${data.optString("addr:housenumber")} $street\n${data.optString("addr:postcode")} $city $country"
        }
    private val shelterSnippet
        get(): String {
            val sb = StringBuilder()
            sb.append(address)
            val note = data.optString("note")
            // The note is added after a blank line only when the tag is present.
            if (note.isNotEmpty()) {
                sb.append("\n\n").append(note)
            }
            return sb.toString()
        }

    /**
     * Computed once per instance; the first substring match wins, so "place_of_worship" with
     * religion "muslim" gives "mosque" and any other religion gives "church".
     */
    val shelterType: String by lazy {
        val amenity = data.optString("amenity")
        when {
            amenity.contains("police") -> "police"
            amenity.contains("embassy") -> "embassy"
            amenity.contains("fire") -> "fire_station"
            amenity.contains("place_of_worship") -> when (data.optString("religion")) {
                "jewish" -> "synagogue"
                "muslim" -> "mosque"
                else -> "church"
            }
            amenity.contains("synagogue") -> "synagogue"
            amenity.contains("hospital") -> "hospital"
            amenity.contains("taxi") -> "taxi_stand"
            amenity.contains("pharmacy") -> "pharmacy"
            else -> "other"
        }
    }

    override fun onMarkerRendered(marker: Marker) {
        setMarker(marker)
    }

    /**
     * Both spellings of the brand select the same bundled pin.
     */
    val isHungryJacks get() = brand == "Hungry Jacks" || brand == "Hungry Jack's"

    private fun loadPinImage(marker: Marker?): BitmapDescriptor? {
        val imageId = if (isHungryJacks) "hungryjacks" else shelterType
        // generic pin returned while the specific one is still loading
        val shelterPin = MainActivity.bitmapCache["shelter"]
        // Assigned in each branch below; its final value is what the caller receives.
        var pin = MainActivity.bitmapCache[imageId]
        if (pin != null) {
            Log.w("Places", "marker from cache: $imageId")
            try {
                marker?.setIcon(pin)
            } catch (e: Throwable) {
                Log.w("Places", "Error setting cached marker pin", e)
            }
        } else {
            // The downloaded bitmap is resized to a square of this size.
            val pinSize = 55.px
            if (isHungryJacks) {
                pin = BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.hungryjacks
                    )
                )
                marker?.setIcon(pin)
                // The branded pin is cached under its own key, apart from the type pins.
                MainActivity.bitmapCache.put(imageId, pin)
            } else {//hit the internet to load the pin
                val url =
                    context.getString(R.string.pin_host_url) + "places/image/pin/$imageId"
                // Picasso holds targets only weakly, so pinTarget keeps this one until
                // onBitmapLoaded runs.
                val target = object : Target {

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    }

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        Log.w("Places", "Error loading place url $url", e)
                    }

                    override fun onBitmapLoaded(
                        bitmap: android.graphics.Bitmap?,
                        from: Picasso.LoadedFrom?
                    ) {
                        Log.i("Places", "loaded place image $url from $from")
                        if (bitmap != null) {
                            try {
                                // This runs after loadPinImage has returned, so it changes only
                                // the marker captured at call time and the cache, not the value
                                // already returned.
                                pin = BitmapDescriptorFactory.fromBitmap(bitmap)
                                marker?.setIcon(pin)
                                // Caching here lets later places of the same type take the cache
                                // branch.
                                MainActivity.bitmapCache.put(imageId, pin)
                            } catch (e: Throwable) {
                                Log.w("Places", "Error setting marker pin", e)
                            }
                        }
                    }
                }

                // Returned while the download is pending; it is null if no "shelter" entry is
                // cached.
                pin = shelterPin
                pinTarget = target
                Picasso.get()
                    .load(url).resize(pinSize, pinSize).into(target)
            }
        }
        return pin

    }

    /**
     * Stores the marker and then loads the pin with it, so the icon is set at once on a cache hit
     * or when the download finishes; the title comes from the "name" tag.
     */
    private fun setMarker(marker: Marker?) {
        this.marker = marker
        if (marker != null) {
            this.loadPinImage(marker)
            marker.title = data.optString("name")
            marker.snippet = shelterSnippet
        }
    }

}
