/*
 * Fetches weighted crime points around the current map position and draws them as a Google Maps
 * heatmap tile overlay. update cancels any pending request and sends a new one. Its callback drops
 * the result if the position moved meanwhile, otherwise it passes the data array to loadHeatmap.
 * loadHeatmap creates, refreshes or removes the overlay and toggles the map legend. inUpdate stays
 * set while a request is pending and is cleared on every callback path. clear removes the overlay,
 * and loadData sends an already fetched array down the same path.
 */
package com.ralrador.ralrador.maps

import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.maps.android.collections.MarkerManager
import com.google.maps.android.heatmaps.Gradient
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.google.maps.android.heatmaps.WeightedLatLng
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.tools.logException
import com.ralrador.ralrador.tools.toObjectList

import org.json.JSONArray
import org.json.JSONObject

/**
 * Load crime data from our server based on user current location.
 */
class CrimeHeatmap(activity: MainActivity, markerManager: MarkerManager) :  MapAssets(activity, markerManager) {

    /**
     * Separate Server instance, pointed at heatmap_url by the init block.
     */
    private val mapServer: Server = Server(activity)
    /**
     * Pending request, kept so the next update can cancel it, and reset to null in its callback.
     */
    private var mapRequest: JsonObjectRequest? = null
    /**
     * Overlay and provider are created together in loadHeatmap's last step and cleared together on
     * empty data or clear().
     */
    private var tileOverlay: TileOverlay? = null
    private var heatmapProvider: HeatmapTileProvider? = null

    init {
        setMinZoom(14)
        mapServer.setBaseUrlForce(activity.getString(R.string.heatmap_url))
    }

    override fun update() {
        // Radius padded by 30%: a mapDistance of 1000 is sent as a distance of 1300.
        val distance = mainActivity.mapDistance * 1.3
        inUpdate = true

        // Position the request was made for
        val requestPosition = last

        val params = HashMap<String, Any>()

        val lat = requestPosition.latitude
        val lng = requestPosition.longitude
        params["latitude"] = lat
        params["longitude"] = lng
        params["distance"] = distance

        // Only valid crime
        params["filter"] = "sexual,assault,drugs,robbery,violence"

        Log.i("MainActivity", "Loading map incidents " + params.toString())

        try {
            // Cancelling the previous request means only the latest one delivers a response.
            mapRequest?.cancel()
        } catch (e: Exception) {
            Log.w("MainActivity", "Error canceling current map request", e)
        }

        // The indicator is hidden again at the top of the callback, before any early return.
        mainActivity.binding.loadingIndicator.visibility = View.VISIBLE
        mapRequest =  mapServer.submitRequest(Service.MAP_INCIDENTS, HttpMethodType.GET, params) {
            data, statusCode, error ->
                mainActivity.binding.loadingIndicator.visibility = View.GONE
                mapRequest = null

                // check if location has changed
                if (requestPosition != last) {
                    Log.w("MainActivity", "Skipping crime data, position changed")
                    // inUpdate has to be cleared here as well, because this path returns before
                    // the common reset.
                    inUpdate = false
                    return@submitRequest
                }

                // null error and successful status code
                if (error == null && statusCode == 200) {
                    // On an error or a non-200 status nothing is loaded and the previous overlay
                    // stays. optJSONArray gives null when data is missing or not an array, and
                    // loadHeatmap treats that as empty.
                    val array = data.optJSONArray("data")
                    loadHeatmap(array)
                }
                inUpdate = false
        }
    }

    /**
     * Synchronized on this instance so the request callback and loadData cannot rebuild the
     * overlay at the same time.
     */
    @Synchronized
    private fun loadHeatmap(array: JSONArray?) {
        Log.i("MainActivity", "crime map data: points received " + array?.length().toString())

        // Sometimes there are no points
        val list = array?.toCrimeHeatmapList() ?: ArrayList<WeightedLatLng>()

        // Clear out an existing overlay
        if (list.isEmpty()) {
            tileOverlay?.remove()
            tileOverlay = null
            heatmapProvider = null
            mainActivity.binding.mapLegends.visibility = View.GONE
            return
        }
        else
            mainActivity.binding.mapLegends.visibility = View.VISIBLE

        // Keep an existing overlay and update the data points
        tileOverlay?.let { overlay ->
            heatmapProvider?.setWeightedData(list)

            overlay.clearTileCache()
            return
        }

        // Create a heat map tile provider from the weighted points.
        heatmapProvider = HeatmapTileProvider.Builder().weightedData(list).opacity(1.0).radius(40).build()

        // Create the gradient.
        try {
            // Three colours, one per start point: the ralrador colour at 0.2, light orange at 0.6
            // and dark red at 1.0 intensity.
            val colors = intArrayOf(
                ContextCompat.getColor(mainActivity, R.color.ralrador),
                ContextCompat.getColor(mainActivity, android.R.color.holo_orange_light), ContextCompat.getColor(mainActivity, android.R.color.holo_red_dark)
            )

            // Range: 0 to 1 for color position of gradient
            val startPoints = floatArrayOf(
                0.2f, 0.6f, 1.0f
            )

            val gradient = Gradient(colors, startPoints)

            // Apply the gradient to the heatmap.
            heatmapProvider?.setGradient(gradient)
        } catch (e: Exception) {
            mainActivity.logException(e)
            // Not critical
            Log.e("Crime", "Error - " + e.message, e)
        } finally {
            // Kept in finally so the overlay is still added, with the library's default gradient,
            // when building the custom gradient throws.
            heatmapProvider?.let {
                tileOverlay = mainActivity.googleMap?.addTileOverlay(TileOverlayOptions().tileProvider(heatmapProvider ?: return))
            }
        }
    }

    /**
     * Runs every object in the array through toCrimeWeightedLatLng and keeps the non-null results.
     */
    private fun JSONArray.toCrimeHeatmapList(): List<WeightedLatLng> {
        val list = ArrayList<WeightedLatLng>()
        for (jsonItem: JSONObject in toObjectList()) {
            val latLng = jsonItem.toCrimeWeightedLatLng()
            if (latLng != null)
                list.add(latLng)
        }
        return list
    }

    private fun JSONObject.toCrimeWeightedLatLng(): WeightedLatLng? {
        // optDouble gives NaN for a missing lat or lng, while a missing w falls back to 0.5.
        val latitude = this.optDouble("lat")
        val longitude = this.optDouble("lng")
        val intensity = this.optDouble("w", 0.5)

        val nCDCNormalization = 2.0
        // Every intensity is doubled: w 0.5 becomes weight 1.0, and w 0.8 becomes 1.6.
        val weight = intensity * nCDCNormalization

        val coord = LatLng(latitude, longitude)
        return WeightedLatLng(coord, weight)
    }

    /**
     * Removes the overlay but leaves the legend visibility as it is, unlike the empty-data path in
     * loadHeatmap.
     */
    fun clear() {
        tileOverlay?.remove()
        tileOverlay = null
        heatmapProvider = null
    }

    /**
     * Sends an array obtained elsewhere through the same create, refresh or remove logic as a
     * server response, skipping the position check.
     */
    fun loadData(data: JSONArray) {
        loadHeatmap(data)
    }
}
