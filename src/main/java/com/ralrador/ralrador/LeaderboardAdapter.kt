/*
 * Binds a list of leaderboard entries, each a JSONObject, to RecyclerView rows. onCreateViewHolder
 * inflates leaderboard_item, and onBindViewHolder passes the entry at the row's index to
 * ViewHolder.bindItems. bindItems forwards to setupRankView, which colours the row and loads the
 * picture with Picasso. It then fills the name, rank and points fields.
 */
package com.ralrador.ralrador

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.ralrador.ralrador.api.DM
import org.json.JSONObject

class LeaderboardAdapter(private val ranks: List<JSONObject>, val activity: MainActivity, private val view: View) : RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    /**
     * The background is picked in a fixed order. Position 1 wins over the current user's
     * highlight, so a user ranked first gets the first-place colour, not leaderboard_pos. Every
     * branch sets a colour, so a recycled row never keeps the previous entry's background.
     */
    private fun setupRankView(activity: MainActivity, view: View, rank: JSONObject) {
        // optInt returns 0 for a missing or non-numeric position, so such an entry never takes the
        // first-place branch.
        val position = rank.optInt("position")

        if (position == 1) {
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.ralrador_transparent))
        }
        else if (DM.getUserID(activity) == rank.optInt("id")) {
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.leaderboard_pos))
        }
        else {
            view.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.white))
        }

        val userIco = view.findViewById<ImageView>(R.id.imgUser)
        val userName = view.findViewById<TextView>(R.id.txtUserName)
        val userPosition = view.findViewById<TextView>(R.id.txtUserRank)
        val userPoints = view.findViewById<TextView>(R.id.txtUserPoints)

        val placeholder = "..."
        // optString yields an empty string for an absent key, so an entry without a user name
        // shows "..." instead of a blank.
        val name: CharSequence = rank.optString("user").takeUnless { it.isNullOrEmpty() } ?: placeholder

        // load user profile pics
        val pictureUrl = rank.optString("picture")
        // Image is loaded only when a URL exists; a row with no picture shows the default image,
        // not the one a recycled row last held.
        if(!pictureUrl.isNullOrEmpty()) Picasso.get().load(pictureUrl).into(userIco)
        else {
            // Cancelling stops a load still running for the row's previous entry from landing on
            // this row after the default image is set.
            Picasso.get().cancelRequest(userIco)
            userIco.setImageResource(R.drawable.unknown)
        }

        userName.text = name
        // A position of 3 shows as "3."; a missing position shows as just ".".
        userPosition.text = rank.optString("position").plus(".")
        userPoints.text = rank.optString("points")
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The list is indexed directly, so its order is the display order.
        val rank: JSONObject = ranks[position]
        holder.bindItems(rank)
    }

    /**
     * It is inner so it can reach the adapter's activity and setupRankView.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(rank: JSONObject) {
            setupRankView(activity, itemView, rank)
        }
    }

    override fun getItemCount(): Int {
        return ranks.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params resolve.
        val v = LayoutInflater.from(activity).inflate(
            R.layout.leaderboard_item, parent,
            false
        )
        return ViewHolder(v)
    }
}
