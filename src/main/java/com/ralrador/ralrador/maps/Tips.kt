/*
 * Shows tips as clustered map markers and fills the tip card views. update posts the current map
 * position and radius to the server, drops responses whose position has since changed, and passes
 * the returned array to loadTips, which replaces every marker. setupTipView fills a card for both
 * the map info panel and TipsAdapter. Its like and dislike buttons call submitTipVote, which
 * stores the user's new points and shows a dialog. toTip turns each JSON entry into a Tip and
 * rejects entries without coordinates.
 */
package com.ralrador.ralrador.maps

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.collections.MarkerManager
import com.squareup.picasso.Picasso
import com.ralrador.ralrador.CustomDialog
import com.ralrador.ralrador.ImageViewerActivity
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.DM.TipType
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.tools.AnimationHelper
import com.ralrador.ralrador.tools.CircleImageTransformation
import com.ralrador.ralrador.tools.toObjectList
import org.json.JSONArray
import org.json.JSONObject

class Tips(activity: MainActivity, markerManager: MarkerManager) : MapAssets(activity, markerManager) {

    /**
     * This replaces rather than merges: all items are cleared, the valid tips are added, then
     * cluster() re-renders, since the cluster manager does not redraw added or removed items until
     * cluster() runs.
     */
    internal fun loadTips(array: JSONArray) {
        clusterManager?.clearItems()
        for (tip in array.toTipList()) {
            clusterManager?.addItem(tip)
        }

        clusterManager?.cluster()
    }

    /**
     * Entries for which toTip returns null (no usable coordinates) are skipped, so one bad entry
     * does not stop the rest from loading.
     */
    private fun JSONArray.toTipList(): List<Tip> {
        val list = mutableListOf<Tip>()

        for (json in this.toObjectList()) {
            val tip = json.toTip()
            if (tip != null)
                list.add(tip)
        }
        return list
    }

    /**
     * Re-clustering right after clearing makes the markers disappear at once instead of on the
     * next render.
     */
    fun clear() {
        clusterManager?.clearItems()
        clusterManager?.cluster()
    }

    /**
     * Returns null for anything that is not a Tip. The view is built at once from fields already
     * on the item, and Picasso fills the image later, after the view is returned.
     */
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
        // An empty image string skips the load and leaves the layout's default drawable.
        if (image.isNotEmpty())
            Picasso.get()
                .load(Uri.parse(image))
                .into(imageViewProfile)
        textViewName.text = name
        textViewDescription.text = description

        infoView.tag = item


        // The indicator is shown here and hidden first thing in the callback, whatever the
        // outcome.
        mainActivity.binding.loadingIndicator.visibility = View.VISIBLE
        val query = hashMapOf<String, Any>("tip" to tipId)
        server.submitRequest(Service.GET_TIP, HttpMethodType.GET, query) { json, status, error ->
            mainActivity.binding.loadingIndicator.visibility = View.GONE
            if (error == null) {
                if (status == 200) {
                    json.optJSONObject("data")
                }
            } else {
                // Only a transport error shows a dialog; a non-200 status without an error passes
                // silently.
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

    /**
     * The cast throws ClassCastException for any item that is not a Tip, so callers must pass Tip
     * items only. Tapping the close button or anywhere on the card hides the info layout.
     */
    override fun setupInfoContentView(item: MapItem, tipsView: View) {

        item as Tip
        setupTipView(mainActivity, item, tipsView, DM.TipType.TIP)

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
        // The query radius is 1.3 times the map distance, for example 1000 becomes 1300, so tips
        // slightly beyond that distance are fetched too.
        val distance = mainActivity.mapDistance *1.3
        // inUpdate stays true until the finally block in the callback, which clears it whether the
        // response is used, skipped or throws.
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
                // LatLng compares by value, so any camera move since the request makes this false
                // and the response is discarded.
                if (request == this@Tips.last) {
                    if (error == null && status == 200) {
                        val array = json.optJSONArray("data")
                        // A missing or non-array "data" field leaves the current markers as they
                        // are.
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
                inUpdate = false
            }
        }
    }



}

/**
 * The vote group is shown only for ids above zero, and toTip defaults the id to 0 when it is
 * missing. The name row is hidden when the name is empty.
 */
fun setupTipView(activity: MainActivity, tip: Tip, itemView: View, tipType: TipType) {
    val name = itemView.findViewById<TextView>(R.id.textViewName)
    val blurb = itemView.findViewById<TextView>(R.id.textViewBlurb)
    val description = itemView.findViewById<TextView>(R.id.textViewDescription)
    val viewPicture = itemView.findViewById<View>(R.id.buttonViewPicture)
    val profileImage = itemView.findViewById<ImageView>(R.id.imageViewProfile)
    val dislike = itemView.findViewById<View>(R.id.imageButtonDislike)
    val like = itemView.findViewById<View>(R.id.imageButtonLike)
    val imageButtonClose = itemView.findViewById<View>(R.id.imageButtonClose)
    val bottomGroup = itemView.findViewById<View>(R.id.bottom_group)

    bottomGroup.visibility = when {
        tip.id > 0 -> View.VISIBLE
        else -> View.GONE
    }
    name.text = tip.name
    name.visibility = when {
        name.text.isEmpty() -> View.GONE
        else -> View.VISIBLE
    }
    description.text = tip.description
    val tipImage = tip.image
    // The picture button appears only for non-suggestions whose image is non-blank and does not
    // contain "3x_noimage".
    if (tipType != TipType.SUGGESTION &&
        tipImage.isNotBlank() &&
        !tipImage.contains("3x_noimage")) {
        viewPicture.visibility = View.VISIBLE
        viewPicture.setOnClickListener {
            showImageFullscreen(tipImage, activity)
        }
    } else {
        viewPicture.visibility = View.GONE
    }
    profileImage.visibility = View.VISIBLE
    // Suggestions always get the fixed blurb and the suggest drawable. Tips use the user's image
    // cropped to a circle, or fall back to the same drawable when it is blank.
    when {
        tipType == TipType.SUGGESTION -> {
            blurb.text = activity.getText(R.string.jeni_suggests)
            profileImage.setImageResource(R.drawable.suggest)
        }
        tip.userImage.isNotBlank() -> Picasso.get()
            .load(tip.userImage)
            .transform(CircleImageTransformation())
            .into(profileImage)
        else -> profileImage.setImageResource(R.drawable.suggest)
    }
    imageButtonClose.setOnClickListener {
        activity.hideInfoLayout()
    }
    // The vote is sent as "N" for dislike and "Y" for like, with the tip id converted to a string.
    dislike.setOnClickListener {
        submitTipVote(activity, itemView, tipType, "${tip.id}", "N")
    }
    like.setOnClickListener {
        submitTipVote(activity, itemView, tipType, "${tip.id}", "Y")
    }
}

/**
 * The URL travels to ImageViewerActivity as the "3x_tip_image" extra.
 */
fun showImageFullscreen(url: String, context: Context) {
    val intent = Intent(context, ImageViewerActivity::class.java)
    intent.putExtra("3x_tip_image", url)
    context.startActivity(intent)
}

/**
 * The overlay fades in over 1200 ms and fades out over 500 ms when the response arrives. TIP votes
 * go to TIPS_VOTE and every other type goes to SUGGESTION_VOTE. Only the latitude of
 * reportLocation is sent.
 */
private fun submitTipVote(
    activity: MainActivity,
    infoView: View,
    type: TipType,
    id: String,
    vote: String
) {
    val overlay = infoView.findViewById<View>(R.id.tip_progress_overlay)
    overlay?.let {
        AnimationHelper.animateView(it, View.VISIBLE, 1f, 1200)
    }
    val params = hashMapOf(
        "latitude" to activity.reportLocation.latitude.toString(),
        "tip_id" to id,
        "vote" to vote
    )
    val endpoint = when (type) {
        TipType.TIP -> Service.TIPS_VOTE
        else -> Service.SUGGESTION_VOTE
    }
    val server = Server(activity)
    server.submitRequest(endpoint, HttpMethodType.POST, params) { json, responseCode, error ->
        overlay?.let {
            AnimationHelper.animateView(it, View.GONE, 0f, 500)
        }
        if (error == null) {
            // This message is used only for a non-200 response, and it falls back to the
            // unknown_error string when the "message" field is absent.
            val message = json.optString("message", activity.getString(R.string.unknown_error))
            if (responseCode == 200) {
                // getString throws JSONException if "points" is missing, and likewise later if the
                // stored user data lacks "full_name". The new points are written into the stored
                // user data, saved, and shown in the toolbar text.
                val updatedPoints = json.getString("points")
                val userData = DM.getUserData(activity)
                userData.put("points", updatedPoints)
                DM.saveUserData(userData, activity)
                activity.binding.textViewPoints.text = updatedPoints
                val newUrl = userData.optString("3x_profile_pic")
                val newName = userData.getString("full_name")
                CustomDialog.showVotedDialog(activity, null, type, newUrl, newName)
            } else {
                CustomDialog.showCustomDialog(
                    activity,
                    activity.getString(R.string.error),
                    message,
                    "OK",
                    null
                )
            }
        } else {
            CustomDialog.showCustomDialog(
                activity,
                activity.getString(R.string.error),
                error.localizedMessage,
                "OK",
                null
            )
        }
    }
}

/**
 * optDouble yields NaN for a missing or non-numeric coordinate, and either NaN rejects the entry.
 * Other fields take opt defaults: 0 for missing ints and an empty string for missing strings.
 */
fun JSONObject.toTip(): Tip? {
    val latitude = optDouble("latitude")
    val longitude = optDouble("longitude")
    val valid =
        !latitude.isNaN() && !longitude.isNaN() && !latitude.isNaN() && !longitude.isNaN()
    return when {
        valid -> {
            Tip(LatLng(latitude, longitude), this).apply {
                userId = optInt("user_id")
                upvotes = optInt("upvotes", 0)
                downvotes = optInt("downvotes", 0)
                description = optString("description")
                name = optString("user_name")
                userImage = optString("3x_profile_pic")
                image = optString("3x_tip_image")
                id = optInt("id", 0)
            }
        }
        else -> null
    }
}
