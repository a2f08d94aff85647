/*
 * Binds a list of Advisory records to RecyclerView cards inflated from advisory_card. Each card
 * shows date, source, title and summary, with a close button and an optional link button.
 * onCreateViewHolder inflates a card, onBindViewHolder picks the advisory by position, and the
 * inner ViewHolder hands it to setupAdvisoryView together with the adapter's activity. The close
 * button hides the activity's info layout, and the link button logs an event before opening the
 * advisory URL.
 */
package com.ralrador.ralrador.geoint

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.logException
import com.ralrador.ralrador.tools.openUrl

import java.text.DateFormat

class AdvisoriesAdapter(private val advisories: List<Advisory>, val activity: MainActivity, private val view: View) : RecyclerView.Adapter<AdvisoriesAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return advisories.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val advisory = advisories[position]
        holder.bindItems(advisory)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(activity)
        val listItem = inflater.inflate(R.layout.advisory_card, parent, false)
        return ViewHolder(listItem)
    }

    /**
     * Holders are recycled, so every text and both listeners are set again on each bind. When the
     * URL is blank the link listener is cleared and the button hidden, so a previous card's link
     * cannot carry over.
     */
    fun setupAdvisoryView(activity: MainActivity, advisory: Advisory, itemView: View) {
        val dateView = itemView.findViewById<TextView>(R.id.textDate)
        val sourceView = itemView.findViewById<TextView>(R.id.textViewSource)
        val titleView = itemView.findViewById<TextView>(R.id.textViewTitle)
        val descriptionView = itemView.findViewById<TextView>(R.id.textViewDescription)
        val buttonLink = itemView.findViewById<View>(R.id.buttonLink)
        val buttonClose = itemView.findViewById<View>(R.id.imageButtonClose)

        try {
            // A null date makes !! throw, and the catch logs it and shows "---". The date is
            // formatted with the device's default locale and time zone.
            val date = DateFormat.getDateTimeInstance().format(advisory.date!!)
            dateView.text = date
        } catch (e: java.lang.Exception) {
            activity.logException(e)
            Log.e("Advisories", "Date Error", e)
            dateView.text = "---"
        }
        sourceView.text = advisory.source
        titleView.text = advisory.title
        descriptionView.text = advisory.summary
        buttonClose.setOnClickListener {
            activity.hideInfoLayout()
        }
        val urlLink = advisory.url
        if (urlLink.isNotBlank()) {
            buttonLink.visibility = View.VISIBLE
            buttonLink.setOnClickListener {
                activity.logEvent("advisories_url")
                activity.openUrl(urlLink)
            }
        } else {
            buttonLink.visibility = View.GONE
            buttonLink.setOnClickListener(null)
        }

    }

    /**
     * Declared inner so it can call setupAdvisoryView and read the adapter's activity.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(advisory: Advisory) {
            setupAdvisoryView(activity, advisory, itemView)
        }
    }
}
