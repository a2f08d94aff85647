/*
 * Shows location safety votes as clustered map markers and lets the user inspect them, delete
 * their own, or give feedback on others. update() posts the last map position and a padded
 * distance to the server, and its callback passes the returned array to loadVotes, which turns
 * each object into a Vote and replaces every item in the cluster manager. Marker icons come from
 * the shared MainActivity.bitmapCache, and a drawable is decoded only when the cache has no entry
 * for it. The info card fills in the vote's details and then asks the server for fresh feedback
 * counts. setupInfoContentView wires the delete and like/dislike buttons, and a delete ends by
 * calling update() again.
 */
package com.ralrador.ralrador.maps

import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.collections.MarkerManager
import com.squareup.picasso.Picasso
import com.ralrador.ralrador.CustomDialog
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.tools.Cache
import com.ralrador.ralrador.tools.formatIncidentsDate
import com.ralrador.ralrador.tools.toObjectList
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Votes(activity: MainActivity, markerManager: MarkerManager) : MapAssets(activity, markerManager) {

    /**
     * Posts the vote id to the delete service. The callback ignores json, code and error and
     * always reloads votes through update(), so the map shows whatever the server now returns;
     * exceptions thrown by update() are logged, not rethrown.
     */
    private fun deleteVote(id: Int) {
        val params = hashMapOf<String, Any>("vote_id" to id)
        Log.i("MainActivity", "Deleting vote $params")
        server.submitRequest(Service.DELETE_VOTE, HttpMethodType.POST, params) { json, httpCode, error ->
            try {
                update()
            } catch (e: Exception) {
                Log.w("MainActivity", "Vote Delete Error", e)
            }
        }
    }

    /**
     * Creates a new Bitmap Descriptor (image) for the passed vote, and type.
     *
     * These will be cached in the BitmapCache, so we should only need to call it a limited number of times.
     */
    private fun getVoteIcon(obj: JSONObject): BitmapDescriptor? {
        val vote = obj.optString("vote", "")
        // Any value other than "N" counts as safe and gets the shared safe icon, e.g. "Y" gives
        // BITMAP_VOTE_SAFE.
        if (vote != "N") {
            return MainActivity.bitmapCache["BITMAP_VOTE_SAFE"]
        }
        val type = obj.optString("unsafe_reason_title")
        // An unsafe vote without a reason title falls back to the generic unsafe icon.
        if (type.isEmpty()) {
            return MainActivity.bitmapCache["BITMAP_VOTE_UNSAFE"]
        }

        // check the cache
        var icon = MainActivity.bitmapCache[type]
        if (icon != null) {
            return icon
        }

        // create a new one, and update the map. Should only be called a limited number of times.
        val drawableId = getDrawableId(obj)
        icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mainActivity.resources, drawableId))
        MainActivity.bitmapCache[type] = icon
        return icon
    }

    internal fun loadVotes(json: JSONArray) {
        // Clearing first makes each call replace the markers rather than merge with them;
        // cluster() is needed to redraw after the item changes.
        clusterManager?.clearItems()
        val list = toVoteList(json)
        for (vote in list)
            clusterManager?.addItem(vote)

        clusterManager?.cluster()
    }

    private fun sendVoteFeedback(vote: Vote, feedback: String) {
        val voteId = vote.id
        val userId = DM.getUserData(mainActivity).optInt("user_id")
        // Feedback on one's own vote is refused locally with a dialog, before any request is sent.
        if (userId == vote.userId) {
            CustomDialog.showCustomDialog(mainActivity, mainActivity.getString(R.string.error), mainActivity.getString(R.string.feedback_own_vote))
            return
        }
        val loadingIndicator = mainActivity.binding.loadingIndicator
        loadingIndicator.visibility = View.VISIBLE
        val params = hashMapOf<String, Any>("location_vote_id" to voteId, "vote" to feedback)
        server.submitRequest(Service.VOTE_FEEDBACK, HttpMethodType.POST, params) { json, httpCode, error ->
            mainActivity.binding.loadingIndicator.visibility = View.GONE
            if (error == null) {
                val message = json.optString("message", mainActivity.getString(R.string.unknown_error))
                if (httpCode == 200) {
                    // Drops the cached vote responses so the next load shows the new counts.
                    Cache.invalidateCacheDir(mainActivity, "/votes")
                    val points = json.getString("points")
                    // A missing feedback_points is treated as 1, so points are still saved and the
                    // sharing dialog still shows; 0 or less skips both, but the maps still reload.
                    val feedbackPoints = json.optInt("feedback_points", 1)
                    if (feedbackPoints > 0) {
                        val userData = DM.getUserData(mainActivity)
                        userData.put("points", points)
                        DM.saveUserData(userData, mainActivity)
                        mainActivity.binding.textViewPoints.text = points
                        CustomDialog.showSharingDialog(mainActivity, feedbackPoints)
                    }
                    mainActivity.loadMaps()
                } else {
                    // Non-200 responses show the server's message, or unknown_error when it has
                    // none.
                    CustomDialog.showCustomDialog(mainActivity, mainActivity.getString(R.string.error), message, "OK")
                }
            } else {
                CustomDialog.showCustomDialog(mainActivity, mainActivity.getString(R.string.error), error.localizedMessage, "OK")
            }
        }
    }

    /**
     * Converts a vote JSON object to a Vote, or null when it has no position or no vote value.
     */
    private fun toVote(obj: JSONObject): Vote? {
        val voteVal = obj.optString("vote", "")
        val lat = obj.optDouble("latitude")
        val lng = obj.optDouble("longitude")
        // optDouble yields NaN for a missing or non-numeric coordinate, so such votes are dropped,
        // as are votes with no vote value.
        if (lat.isNaN() || lng.isNaN())
            return null
        if (voteVal.isEmpty())
            return null

        val safety = voteVal != "N"
        val icon = getVoteIcon(obj)
        val unsafeReason = obj.optString("unsafe_reason_title")
        // The title starts as the safe/unsafe string and is replaced by the reason title whenever
        // one is present, even on a safe vote.
        var title = mainActivity.getString(if (safety) R.string.safe else R.string.unsafe)
        if (unsafeReason.isNotEmpty()) {
            title = unsafeReason
        }
        val vote = Vote(LatLng(lat, lng), obj, icon, title)
        vote.safe = safety
        vote.type = unsafeReason
        vote.userId = obj.optInt("user_id")
        vote.upvotes = obj.optInt("upvotes", 0)
        vote.downvotes = obj.optInt("downvotes", 0)
        // A missing id becomes 0.
        vote.id = obj.optInt("id", 0)
        return vote
    }

    private fun toVoteList(json: JSONArray): List<Vote> {
        val list = ArrayList<Vote>()
        // Objects that toVote rejects are skipped, so the list can be shorter than the array.
        json.toObjectList().forEach {
            val vote = toVote(it)
            if (vote != null)
                list.add(vote);
        }
        return list
    }

    fun clear() {
        // Removes every marker and reclusters so the map redraws empty.
        clusterManager?.clearItems()
        clusterManager?.cluster()
    }

    fun getDrawableId(json: JSONObject): Int {
        // maps the unsafe reason title to its pin drawable
        return when (json.optString("unsafe_reason_title")) {
            "Loiterers" -> R.drawable.pin_unsafe_loiterer
            "Vandalism" -> R.drawable.pin_unsafe_vandalism
            "Poor Lighting" -> R.drawable.pin_unsafe_lighting
            "Street Violence" -> R.drawable.pin_unsafe_violence
            "Deserted Areas" -> R.drawable.pin_unsafe_deserted
            "Cat Calling" -> R.drawable.pin_unsafe_cat_calling
            "Drug Activity" -> R.drawable.pin_unsafe_drugs
            "Pickpockets" -> R.drawable.pin_unsafe_pickpockets
            "Solicitors" -> R.drawable.pin_unsafe_loiterer
            "Gang Activity" -> R.drawable.pin_unsafe_gang
            else -> R.drawable.pin_unsafe
        }
    }

    override fun getInfoContentFor(item: MapItem): View? {
        // Non-Vote items get no custom content.
        val vote = item as? Vote ?: return null
        val json = vote.data
        val createdAt = json.optString("created_at")
        val date = createdAt.formatIncidentsDate()
        val infoView = mainActivity.layoutInflater.inflate(R.layout.voteinfo_card, null, false)
        val upVoteFeedback = infoView.findViewById<TextView>(R.id.txtUpVoteFeedback)
        val downVoteFeedback = infoView.findViewById<TextView>(R.id.txtDownVoteFeedback)
        val title = infoView.findViewById<TextView>(R.id.txtVoteTitle)
        val subtitle = infoView.findViewById<TextView>(R.id.txtVoteSubtitle)
        val dateLabel = infoView.findViewById<TextView>(R.id.txtVoteDate)
        val userNameLabel = infoView.findViewById<TextView>(R.id.txtVoteName)
        val addressLabel = infoView.findViewById<TextView>(R.id.txtVoteAddress)
        val deleteGroup = infoView.findViewById<View>(R.id.delete_group)
        val deleteBtn = infoView.findViewById<View>(R.id.btnDeleteVote)
        userNameLabel.text = json.optString("user_name")
        addressLabel.text = json.optString("location")
        dateLabel.text = date

        // find out if this vote was by the current user or not.
        // if so, let them delete it.
        val userData = DM.getUserData(mainActivity)
        val userId = userData.optInt("user_id")
        // The delete group is shown only when the stored user_id equals the vote's user_id.
        if (userId == vote.userId) {
            deleteGroup.visibility = View.VISIBLE
            deleteBtn.setOnClickListener { deleteVote(vote.id) }
        } else {
            deleteGroup.visibility = View.GONE
        }
        // The text set above is cleared first. It only comes back when the string parses in the
        // "dd/MM/yy HH:mm" form formatIncidentsDate gives, and is then shown in the device's default
        // date-time format. If parsing fails, the label stays empty.
        try {
            val df = SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault())
            dateLabel.text = ""
            val parsedDate: Date? = df.parse(date)
            if (parsedDate != null) dateLabel.text = DateFormat.getDateTimeInstance().format(parsedDate)
        } catch (e: Exception) {
            Log.w("MainActivity", "date error", e)
        }
        // Zero counts leave the layout's own text until the server reply below sets
        // no_feedback_yet.
        if (vote.upvotes > 0) upVoteFeedback.text = "votes: ${vote.upvotes}"
        if (vote.downvotes > 0) downVoteFeedback.text = "votes: ${vote.downvotes}"
        if (vote.safe) {
            Picasso.get().load(R.drawable.pin_safe).into(infoView.findViewById<ImageView>(R.id.imageViewSymbol))
            title?.setText(R.string.marked_safe)
            subtitle?.visibility = View.GONE
        } else {
            title?.setText(R.string.marked_unsafe)
            // A JSON null can come through optString as the text "null", so that text is treated
            // like an empty reason and the subtitle is hidden.
            if (vote.type != "null" && vote.type.isNotEmpty()) {
                subtitle?.text = vote.type
            } else {
                subtitle?.visibility = View.GONE
            }
            Picasso.get().load(getDrawableId(json)).into(infoView.findViewById<ImageView>(R.id.imageViewSymbol))
        }
        infoView.tag = vote
        val loadingIndicator = mainActivity.binding.loadingIndicator
        loadingIndicator.visibility = View.VISIBLE
        val voteId = vote.id
        val params = hashMapOf<String, Any>("vote_id" to voteId)
        // The view is returned before this reply arrives; on a 200 reply with a data object the
        // callback later rewrites the counts on the same text views, and a non-200 reply changes
        // nothing.
        server.submitRequest(Service.GET_VOTE, HttpMethodType.GET, params) { json, httpCode, error ->
            mainActivity.binding.loadingIndicator.visibility = View.GONE
            if (error == null) {
                if (httpCode == 200) {
                    val data = json.optJSONObject("data")
                    if (data != null) {
                        vote.upvotes = data.optInt("upvotes")
                        vote.downvotes = data.optInt("downvotes")
                        if (vote.upvotes > 0) upVoteFeedback.text = "votes: ${vote.upvotes}" else upVoteFeedback.setText(R.string.no_feedback_yet)
                        if (vote.downvotes > 0) downVoteFeedback.text = "votes: ${vote.downvotes}" else downVoteFeedback.setText(R.string.no_feedback_yet)
                    }
                }
            } else {
                // Only transport errors show a dialog here.
                CustomDialog.showCustomDialog(mainActivity, mainActivity.resources.getString(R.string.error), error.localizedMessage, "OK")
            }
        }
        return infoView
    }

    fun loadData(data: JSONArray) = loadVotes(data)

    override fun setupInfoContentView(item: MapItem, view: View) {
        // The hard cast throws ClassCastException if the item is not a Vote.
        val vote = item as Vote
        val deleteBtn = view.findViewById<View>(R.id.btnDeleteVote)
        val userData = DM.getUserData(mainActivity)
        val userId = userData.optInt("user_id")
        if (userId == vote.userId) {
            deleteBtn.visibility = View.VISIBLE
            // Hides the info layout after the delete request is sent, not after it finishes.
            deleteBtn.setOnClickListener {
                deleteVote(vote.id)
                mainActivity.hideInfoLayout()
            }
        } else {
            deleteBtn.visibility = View.GONE
        }
        (view.findViewById<View>(R.id.imageButtonDislike) as ImageButton).setOnClickListener {
            mainActivity.hideInfoLayout()
            // "N" sends negative feedback and "Y" below sends positive; both close the info layout
            // first.
            sendVoteFeedback(vote, "N")
        }
        (view.findViewById<View>(R.id.imageButtonLike) as ImageButton).setOnClickListener {
            mainActivity.hideInfoLayout()
            sendVoteFeedback(vote, "Y")
        }
    }

    override fun update() {
        val distanceFactor = 1.3 // load a somewhat larger area than the visible map distance
        // For example, a mapDistance of 1000 requests 1300, so small pans stay inside the loaded
        // area.
        val dist = mainActivity.mapDistance * distanceFactor
        val lat = last.latitude
        val lng = last.longitude
        inUpdate = true
        // The position is captured so the callback can tell whether the map moved while the
        // request was in flight.
        val pos = last
        val params = hashMapOf<String, Any>("distance" to dist, "latitude" to lat, "longitude" to lng)
        Log.i("MainActivity", "Loading map votes $params")
        server.submitRequest(Service.GET_HEAT_MAP_DATA, HttpMethodType.POST, params) { json, httpCode, error ->
            try {
                // A reply for an old position is discarded, so a slow response cannot overwrite
                // markers loaded for the current area.
                if (pos == last) {
                    // Errors, non-200 codes and a missing data array all leave the current markers
                    // in place.
                    if (error == null && httpCode == 200) {
                        val data = json.optJSONArray("data")
                        if (data != null) {
                            loadVotes(data)
                        }
                    }
                } else {
                    Log.w("MainActivity", "Skipping votes data, position changed")
                }
            } catch (e: Exception) {
                Log.w("MainActivity", "Votes Error", e)
            } finally {
                // Runs even when loading throws, so inUpdate never stays set after a reply.
                inUpdate = false
            }
        }
    }

}
