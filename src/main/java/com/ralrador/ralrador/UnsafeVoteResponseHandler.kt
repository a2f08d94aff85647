/*
 * Handles the server reply to a vote submission. It first fades out the progress overlay. Status
 * 200 clears the cached votes and stores the returned points in the saved user data and on screen.
 * It then swaps the report screen for a sharing view and refreshes the votes map. Any other status
 * shows the server's message, or a generic error, in a dialog, and a transport exception shows its
 * own message.
 */
package com.ralrador.ralrador

import android.view.View
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.tools.AnimationHelper
import com.ralrador.ralrador.tools.Cache
import org.json.JSONObject

class UnsafeVoteResponseHandler(private val progressOverlay: View, private val activity: MainActivity)
    : (JSONObject, Int, Exception?) -> Unit{
    override fun invoke(response: JSONObject, status: Int, ex: java.lang.Exception?) {
        // Runs before any branch, so the overlay fades out over 500 ms on success, failure and
        // exception alike.
        AnimationHelper.animateView(progressOverlay, View.GONE, 0f, 500)
        if (ex == null) {
            val message = response.optString("message", activity.getString(R.string.unknown_error))
            if (status == 200) {
                // Clears the cached "/votes" directory before votesMap.refresh below, so the
                // refresh does not reuse cached vote data.
                Cache.invalidateCacheDir(activity, "/votes")
                val points = response.getString("points")
                val user: JSONObject = DM.getUserData(activity)
                user.put("points", points)
                DM.saveUserData(user, activity)
                activity.binding.textViewPoints.text = points
                // Hiding first and then showing the sharing view means the report screen is
                // replaced rather than stacked.
                activity.hideInfoLayout() // hide report screen after vote is submitted
                activity.showInfoLayout(CustomDialog.getSharingView(activity))
                activity.votesMap.refresh()
            } else {
                CustomDialog.showCustomDialog(activity, activity.getString(R.string.error), message, "OK")
            }
        } else {
            CustomDialog.showCustomDialog(activity, activity.getString(R.string.error),
                ex.localizedMessage, "OK")
        }
    }

}
