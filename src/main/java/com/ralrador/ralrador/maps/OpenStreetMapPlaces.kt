/*
 * Fetches nearby points of interest from an Overpass query around the last requested map position
 * and shows them as clustered markers through the cluster manager inherited from MapAssets. update
 * builds the query, and its callback loads the returned elements only if `last` has not changed
 * since the request went out. loadPlaces turns the elements into OpenStreetMapPlace items and
 * replaces the cluster contents with them. When a marker is tapped, getInfoContentFor builds the
 * info card, and setupInfoContentView wires the card's button to openGoogleMaps. inUpdate is set
 * when a request starts and cleared when its callback ends.
 */
package com.ralrador.ralrador.maps

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.collections.MarkerManager
import com.squareup.picasso.Picasso
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.RalraDorApplication
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.tools.logException
import com.ralrador.ralrador.tools.openUrl
import com.ralrador.ralrador.tools.toObjectList
import com.what3words.javawrapper.request.Coordinates
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class OpenStreetMapPlaces(activity: MainActivity, markerManager: MarkerManager) :
    MapAssets(activity, markerManager) {

    /**
     * Every new instance overwrites the shared "shelter" entry in the activity's bitmap cache with
     * the same pin image.
     */
    init {
        MainActivity.bitmapCache["shelter"] =
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(activity.resources, R.drawable.pin)
            )
    }

    /**
     * Splits on single spaces only, so extra spaces survive as empty words: "FIRE  station"
     * becomes "Fire  Station". Each word is lowercased first, so only its first character ends up
     * upper case.
     */
    private fun capitalizeWords(s: String): String {
        return s.split(" ").joinToString(" ") { word ->
            word.lowercase(Locale.getDefault())
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        }
    }

    /**
     * Replaces every item rather than merging, so a null or empty array empties the map. cluster()
     * must follow the item changes, or the markers shown stay stale.
     */
    internal fun loadPlaces(places: JSONArray?) {
        clusterManager?.clearItems()
        toPlacesList(places).forEach {
            clusterManager?.addItem(it)
        }
        clusterManager?.cluster()
    }

    /**
     * Returns false and does nothing when either coordinate is NaN. Otherwise it opens the maps
     * app, hides the info layout and returns true.
     */
    private fun onInfoClicked(place: OpenStreetMapPlace): Boolean {
        val latitude = place.location.latitude
        val longitude = place.location.longitude
        if (!latitude.isNaN() && !longitude.isNaN()) {
            openGoogleMaps(mainActivity, latitude, longitude)
            mainActivity.hideInfoLayout()
            return true
        }
        return false
    }

    /**
     * Elements without a "tags" object are dropped. optDouble gives NaN for a missing or
     * non-numeric "lat"/"lon", so those elements are dropped too.
     */
    private fun toOpenStreetMapPlace(obj: JSONObject): OpenStreetMapPlace? {
        val tags = obj.optJSONObject("tags") ?: return null
        val lat = obj.optDouble("lat")
        val lon = obj.optDouble("lon")
        if (!lat.isNaN() && !lon.isNaN()) {
            return OpenStreetMapPlace(LatLng(lat, lon), tags, mainActivity)
        }
        return null
    }

    private fun toPlacesList(data: JSONArray?): List<OpenStreetMapPlace> {
        return data?.toObjectList().orEmpty().mapNotNull { toOpenStreetMapPlace(it) }
    }

    fun clear() {
        clusterManager?.clearItems()
        clusterManager?.cluster()
    }

    override fun getInfoContentFor(item: MapItem): View? {
        // Items of any other MapItem type get no card.
        val mapItem = item as? OpenStreetMapPlace ?: return null
        val data = mapItem.data
        val infoView = mainActivity
            .layoutInflater
            .inflate(R.layout.shelterinfo_card, null, false)

        infoView.findViewById<TextView>(R.id.txtShelterName)?.apply {
            // optString gives an empty string when "name" is missing, so the title is then blank.
            text = capitalizeWords(data.optString("name"))
        }

        val txtShelterAddress = infoView.findViewById<TextView>(R.id.txtShelterAddress)
        var address = mapItem.address
        val notes = mapItem.data.optString("note")

        val latitude = mapItem.location.latitude
        val longitude = mapItem.location.longitude
        if (!latitude.isNaN() && !longitude.isNaN()) {
            // The coordinates go on a new line with five decimals in the default locale, e.g.
            // -33.8688 becomes "-33.86880". Some locales write a comma as the decimal mark.
            address += "\n" + String.format("%.5f", latitude) + ", " + String.format(
                "%.5f",
                longitude
            )

            // The what3words network call runs on the IO dispatcher. Views may only be touched on
            // the main thread, so the text is set through a second MainScope launch, which uses
            // Dispatchers.Main.
            MainScope().launch(Dispatchers.IO) {
                try {
                    RalraDorApplication.getInstance(mainActivity).w3w
                        .convertTo3wa(Coordinates(latitude, longitude))
                        .execute().words?.let { result ->
                            if (result.isNotBlank()) {
                                // Adds the three words on their own line after the coordinates.
                                // The notes, if there are any, follow after a blank line.
                                var info = address + "\n///$result"
                                if (notes.isNotEmpty()) {
                                    info += "\n\n$notes"
                                }
                                MainScope().launch {
                                    infoView.findViewById<TextView>(R.id.txtShelterAddress)
                                        ?.apply { text = info }
                                }
                            }
                        }
                } catch (e: Exception) {
                    // When the lookup fails, the card keeps the coordinate-only address set below.
                    mainActivity.logException(e)
                    Log.e("W3W", "w3w coordinates error", e)
                }
            }
        }
        // Runs before the posted main-thread update, so the card shows this text first and is
        // replaced only if the lookup returns non-blank words.
        txtShelterAddress?.text = address
        if (data.has("phone")) {
            val txtShelterPhone = infoView.findViewById<TextView>(R.id.txtShelterPhone)
            txtShelterPhone?.apply {
                text = data.optString("phone")
                setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    // Dials whatever text the view holds, which is the raw "phone" tag.
                    intent.data = Uri.parse("tel:" + this.text)
                    mainActivity.startActivity(intent)
                }
            }
        } else {
            // With no "phone" key, the phone row is removed from the layout, not merely blanked.
            infoView.findViewById<TextView>(R.id.txtShelterPhone)?.visibility = View.GONE
        }

        val type = mapItem.shelterType
        val imageView = infoView.findViewById<ImageView>(R.id.imageViewSymbol)
        // This branch uses a bundled logo and clears the tint so the logo keeps its own colours.
        // It reuses the fire-station background.
        if (mapItem.isHungryJacks) {
            imageView.setImageResource(R.drawable.hungryjacks_logo)
            imageView.imageTintList = null
            imageView.setBackgroundResource(R.drawable.shelter_fire_station_bg)

        } else {
            // Picasso loads the icon asynchronously from the places host, keyed by the shelter
            // type.
            Picasso.get()
                .load(mainActivity.getString(R.string.places_host_url) + "places/image/$type")
                .into(imageView)
            try {
                // The first match wins. Most types must match exactly, but any type containing
                // "hospital" or "taxi" also matches. Anything unlisted gets the generic
                // background.
                imageView.setBackgroundResource(
                    when {
                        (type == "fire_station") -> R.drawable.shelter_fire_station_bg
                        (type == "police") -> R.drawable.shelter_police_bg
                        (type == "embassy") -> R.drawable.shelter_embassy_bg
                        (type.contains("hospital")) -> R.drawable.shelter_hospital_bg
                        (type == "pharmacy") -> R.drawable.shelter_pharmacy_bg
                        (type == "church") -> R.drawable.shelter_church_bg
                        (type.contains("taxi")) -> R.drawable.shelter_taxi_bg
                        (type == "synagogue") -> R.drawable.shelter_synagogue_bg
                        (type == "mosque") -> R.drawable.shelter_mosque_bg
                        else -> R.drawable.shelter_other_bg
                    }
                )
            } catch (e: Exception) {
                Log.w("MainActivity", "Shelter Pin BG", e)
            }
        }

        return infoView
    }

    override fun setupInfoContentView(item: MapItem, view: View) {
        val buttonOpenInMaps = view.findViewById<Button>(R.id.buttonOpenInMaps)
        buttonOpenInMaps.setOnClickListener {
            onInfoClicked(item as OpenStreetMapPlace)
        }

        // Also hide layout when user clicks anywhere
        view.setOnClickListener {
            mainActivity.hideInfoLayout()
        }
    }

    override fun update() {
        // Widens the search radius by 30% beyond the visible map distance, e.g. 1000 becomes 1300.
        // Overpass's around filter reads this value as metres.
        val distance = mainActivity.mapDistance * 1.3
        inUpdate = true
        // The position is captured here so the callback can tell whether the map has moved since
        // the request was sent.
        val positionRequest = last
        val latitude = positionRequest.latitude
        val longitude = positionRequest.longitude
        Log.i("MainActivity", "Loading open street maps $distance $latitude $longitude")
        // Builds a union of node queries with JSON output and a 25-second server timeout. The
        // brand is queried under two spellings so both forms of the tag are caught.
        var query = """[out:json][timeout:25];(node(around:$distance, $latitude, $longitude) ["brand"="Hungry Jacks"];"""
        query += """node(around:$distance, $latitude, $longitude) ["brand"="Hungry Jack's"];"""
        query += """node(around:$distance, $latitude, $longitude) ["amenity"="police"];"""
        query += """node(around:$distance, $latitude, $longitude) ["amenity"="fire_station"];"""
        query += """node(around:$distance, $latitude, $longitude) ["amenity"="embassy"];"""
        query += """node(around:$distance, $latitude, $longitude) ["amenity"="taxi"];"""
        query += """node(around:$distance, $latitude, $longitude) ["amenity"="hospital"];"""
        query += """node(around:$distance, $latitude, $longitude) ["amenity"="pharmacy"];"""
        query += """node(around:$distance, $latitude, $longitude) ["amenity"="synagogue"];"""
        query += """node(around:$distance, $latitude, $longitude) ["amenity"="place_of_worship"];"""
        query += ");out;"
        // The whole query is URL-encoded into the interpreter's "data" parameter.
        val url = mainActivity.getString(R.string.overpass_url) + "interpreter?data=" + URLEncoder.encode(query, "UTF-8")
        server.submitRequest(url, HttpMethodType.GET) { response, _, _ ->
            try {
                // Responses for a position that is no longer current are discarded, so a slow
                // reply cannot overwrite markers for a newer area.
                if (positionRequest == last) {
                    response.optJSONArray("elements")?.let { loadPlaces(it) }
                } else {
                    Log.w("MainActivity", "Skipping places data, position changed")
                }
            } catch (e: Exception) {
                Log.w("MainActivity", "Places Error", e)
            } finally {
                // Cleared on success, on a skipped response and on an exception alike.
                inUpdate = false
            }
        }
    }
}

/**
 * Tries a geo: URI aimed at the Google Maps app package. If starting it throws, for example
 * because no activity handles the intent, it falls back to the Google Maps web search URL for the
 * same coordinates.
 */
fun openGoogleMaps(context: Context, latitude: Double, longitude: Double) {
    val googleMapsUrl = "geo:$latitude,$longitude"
    try {
        val googleMapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsUrl))
        googleMapIntent.setPackage("com.google.android.apps.maps")
        context.startActivity(googleMapIntent)
    } catch (e: Exception) {
        val openUrl =
            "https://www.google.com/maps/search/?api=1&query=${latitude},${longitude}"
        context.openUrl(openUrl)
    }
}
