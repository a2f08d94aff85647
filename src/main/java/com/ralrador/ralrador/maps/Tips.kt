package com.ralrador.ralrador.maps

import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.maps.android.collections.MarkerManager
import com.squareup.picasso.Picasso
import com.ralrador.ralrador.CustomDialog
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.tools.toObjectList
import org.json.JSONArray

class Tips(activity: MainActivity, markerManager: MarkerManager) : MapAssets(activity, markerManager) {

    internal fun loadTips(array: JSONArray) {
        // Replaces the whole set: items are cleared first, then re-clustered once after all adds.
        clusterManager?.clearItems()
        for (tip in array.toTipList()) {
            clusterManager?.addItem(tip)
        }

        clusterManager?.cluster()
    }

    private fun JSONArray.toTipList(): List<Tip> {
        val list = mutableListOf<Tip>()

        // Entries for which toTip returns null are dropped rather than failing the load.
        for (tip in this.toObjectList()) {
            val t = tip.toTip()
            if (t != null)
                list.add(t)
        }
        return list
    }

    fun clear() {
        clusterManager?.clearItems()
        clusterManager?.cluster()
    }

    override fun getInfoContentFor(item: MapItem): View? {

        if (item !is Tip) return null

        val tipId = item.id
        val name = item.name
        val description = item.description
        val image = item.image

        val infoView = mainActivity.layoutInflater.inflate(R.layout.tip_card, null, false)

        val textViewName = infoView.findViewById<TextView>(R.id.textViewName)
        val textViewDescription = infoView.findViewById<TextView>(R.id.textViewDescription)
        val imageViewProfile = infoView.findViewById<ImageView>(R.id.imageViewProfile)
        // Picasso loads asynchronously, so the card is returned before the image arrives; an empty
        // image string leaves the view as inflated.
        if (image.isNotEmpty())
            Picasso.get()
                .load(Uri.parse(image))
                .into(imageViewProfile)
        textViewName.text = name
        textViewDescription.text = description

        // The tag lets later handlers recover the Tip from the view.
        infoView.tag = item


        // Hidden again in the callback, on success and on error alike.
        mainActivity.binding.loadingIndicator.visibility = View.VISIBLE
        val query = hashMapOf<String, Any>("tip" to tipId)
        server.submitRequest(Service.GET_TIP, HttpMethodType.GET, query) { json, status, error ->
            mainActivity.binding.loadingIndicator.visibility = View.GONE
            if (error == null) {
                if (status == 200) {
                    json.optJSONObject("data")
                }
            } else {
                CustomDialog.showCustomDialog(
                    mainActivity,
                    mainActivity.resources.getString(R.string.error),
                    error.localizedMessage,
                    "OK"
                )
            }
        }
        return infoView

    }

    fun loadData(data: JSONArray) {
        loadTips(data)
    }

    override fun setupInfoContentView(item: MapItem, tipsView: View) {

        // Throws ClassCastException if the item is not a Tip.
        item as Tip
        setupTipView(mainActivity, item, tipsView, DM.TipType.TIP)

        // The close button and a tap anywhere on the card both hide the info layout.
        val buttonClose = tipsView.findViewById<View>(R.id.imageButtonClose)
        buttonClose?.setOnClickListener {
            mainActivity.hideInfoLayout()
        }
        tipsView.setOnClickListener {
            mainActivity.hideInfoLayout()
        }

    }

    override fun update() {
        val lat = last.latitude
        val lng = last.longitude
        // Requests a radius wider than the visible map, e.g. mapDistance 1000 gives 1300.
        val distance = mainActivity.mapDistance *1.3
        inUpdate = true
        // Remember the position this request was made for, to drop stale responses
        val request = last

        val query: HashMap<String, Any> = hashMapOf(
            "distance" to distance,
            "latitude" to lat,
            "longitude" to lng,
        )

        Log.i("MainActivity", "Loading map tips $query")
        server.submitRequest(Service.GET_TIP, HttpMethodType.POST, query) { json, status, error ->
            try {
                // Only the response for the current position replaces the tips; older ones are
                // logged and dropped.
                if (request == this@Tips.last) {
                    if (error == null && status == 200) {
                        val array = json.optJSONArray("data")
                        if (array != null) {
                            loadTips(array)
                        }
                    }
                }
                else {
                    Log.w("MainActivity", "Skipping votes data, position changed")
                }
            } catch (ex: Exception) {
                Log.w("MainActivity", "Votes Error", ex)
            } finally {
                // Runs on every outcome, including stale responses and exceptions, so the
                // in-update flag never stays set.
                inUpdate = false
            }
        }
    }



}
