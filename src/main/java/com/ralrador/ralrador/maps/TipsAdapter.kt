/*
 * Binds a JSONArray of tips into RecyclerView cards that reuse the map's tip_card layout. Each
 * element is converted with toTip and filled by setupTipView with the adapter's tipType, which
 * also decides the vote endpoint.
 */
package com.ralrador.ralrador.maps

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.api.DM
import org.json.JSONArray
import org.json.JSONObject

class TipsAdapter(
    private val tips: JSONArray,
    val tipType: DM.TipType,
    val activity: MainActivity,
    private val view: View) :
    RecyclerView.Adapter<TipsAdapter.ViewHolder>() {
    override fun getItemCount(): Int =  tips.length()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getJSONObject throws JSONException if the element at this position is not an object.
        val tip = tips.getJSONObject(position)
        holder.bindItems(tip)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.tip_card, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindItems(tip: JSONObject) {


            // An element without valid coordinates gives null, so its card stays as inflated or
            // keeps the content of whatever it was last bound to.
            val item = tip.toTip()
            if (item != null) {

                setupTipView(activity, item, itemView, tipType)

            }
        }
    }

}
