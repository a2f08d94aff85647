/*
 * Displays a JSONArray of health entries as cards in a RecyclerView. onCreateViewHolder inflates
 * health_card, and onBindViewHolder takes the JSON object at the position. The holder converts
 * that object with toHealthItem and hands it to setupHealthView, which fills the text views.
 * setupHealthView also wires the link, logo and close controls to the owning MainActivity. Entries
 * are parsed again on each bind, so the JSONArray is the only data store.
 */
package com.ralrador.ralrador

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrador.ralrador.tools.html
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.openUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handle the interaction between the data and the UI
 * @param  items       JSONArray     The Health Array
 * @param  activity    Activity      The current activity
 */
class HealthAdapter(private val items: JSONArray, val activity: MainActivity, private val view: View) : RecyclerView.Adapter<HealthAdapter.ViewHolder>() {

    /**
     * The count follows the array's length at the time RecyclerView asks.
     */
    override fun getItemCount() = items.length()

    fun setupHealthView(activity: MainActivity, item: HealthItem, itemView: View) {
        val description = itemView.findViewById(R.id.textViewDescription) as TextView
        val title = itemView.findViewById(R.id.textViewTitle) as TextView
        val disease = itemView.findViewById(R.id.textViewDisease) as TextView
        val date = itemView.findViewById(R.id.textViewDate) as TextView
        val country = itemView.findViewById(R.id.textViewCountry) as TextView

        title.html(item.title)
        description.html(item.description)

        disease.text = item.disease
        date.text = item.date
        // For example, source "feed" and country "Unknown" display as "feed / Unknown".
        country.text = "${item.source} / ${item.country}"

        val buttonUrl = itemView.findViewById<View>(R.id.buttonViewLink)
        // The link button and the logo below both log "health_url" and open the same item url.
        buttonUrl.setOnClickListener {
            activity.logEvent("health_url")
            activity.openUrl(item.url)
        }

        val imageMap = itemView.findViewById<View>(R.id.imageHealthMapLogo)
        imageMap.setOnClickListener {
            activity.logEvent("health_url")
            activity.openUrl(item.url)
        }

        val buttonClose = itemView.findViewById<View>(R.id.imageButtonClose)
        // Close calls the activity's hideInfoLayout; the adapter's items stay unchanged.
        buttonClose.setOnClickListener { activity.hideInfoLayout() }
    }

    /**
     * Attach the individual health item to ViewHolder
     * @param  holder   ViewHolder  The ViewHolder to attach the data to
     * @param  position Int         the position of the holder
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getJSONObject throws if the entry at this position is not a JSON object.
        val health = items.getJSONObject(position)
        holder.bindItems(health)
    }

    /**
     * Create a Card
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(activity).inflate(R.layout.health_card, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindItems(health: JSONObject) {
            // As an inner class, the holder uses the adapter's activity and converts the JSON on
            // every bind.
            setupHealthView(activity, health.toHealthItem(), itemView)
        }
    }
}
