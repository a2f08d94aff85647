/*
 * Keeps the emergency contact list in step with the server. loadContacts fetches the list into the
 * contacts field and refreshes ContactsAdapter, which reads that field directly. addContact and
 * deleteContact each send one request and reload the whole list on success. Every call goes
 * through request, which shows the progress overlay and hides it when the answer arrives. It shows
 * an error dialog unless the status is 200 with no error. done returns to the previous screen and
 * also starts the main screen when MainActivity.instance is null.
 */
package com.ralrador.ralrador

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flaviofaria.kenburnsview.RandomTransitionGenerator
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.databinding.ActivityEmergencyContactBinding
import com.ralrador.ralrador.tools.AnimationHelper
import com.ralrador.ralrador.tools.NumberUtils
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.toObjectList
import com.ralrador.ralrador.tools.updateBackground
import org.json.JSONObject

/**
 * The people alerted by an SOS: lists them, adds one by name and phone number (stored in E.164
 * form) and removes one after a confirmation. Reached from the profile, the settings and the end
 * of the intro; from the intro it goes on to the main screen.
 */
class EmergencyContactActivity : AppCompatActivity() {
    private lateinit var binding: ActivityEmergencyContactBinding
    private val server: Server by lazy { Server(this) }
    /**
     * The whole list is replaced on each successful load and never edited in place. The adapter's
     * count and rows come from it, so it must be reassigned before notifyDataSetChanged.
     */
    private var contacts: List<JSONObject> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEmergencyContactBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Each pan-and-zoom move of the background lasts 30000 ms and eases in and out.
        binding.imageViewBackground.setTransitionGenerator(RandomTransitionGenerator(30000, AccelerateDecelerateInterpolator()))
        binding.recyclerViewContacts.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewContacts.adapter = ContactsAdapter()
        binding.btnSubmit.setOnClickListener { addContact() }
        binding.btnBackToProfile.setOnClickListener { done() }
        // With the extra "add", the name field gets focus at once, ready for a new entry; the list
        // loads either way.
        if (intent.getBooleanExtra("add", false)) binding.editTextName.requestFocus()
        loadContacts()
    }

    override fun onResume() {
        super.onResume()
        binding.imageViewBackground.updateBackground()
    }

    /** Back to where the user came from; on the first run (no main screen yet) on to the main screen. */
    private fun done() {
        if (MainActivity.instance == null) {
            // CLEAR_TOP closes any activities above an existing MainActivity in the task instead
            // of stacking another one on top.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        finish()
    }

    private fun showProgress(show: Boolean) {
        val overlay = binding.contactProgressOverlay.progressOverlay
        // Fades in to alpha 1 over 1200 ms, and fades out to alpha 0 over 500 ms, ending GONE.
        if (show) AnimationHelper.animateView(overlay, View.VISIBLE, 1f, 1200L) else AnimationHelper.animateView(overlay, View.GONE, 0f, 500L)
    }

    /**
     * onOk runs only for an answer with no error and status 200. Otherwise the dialog shows the
     * exception's message, else the response's "message", else the generic unknown-error text.
     */
    private fun request(service: Service, method: HttpMethodType, params: HashMap<String, String>, onOk: (JSONObject) -> Unit) {
        showProgress(true)
        server.submitRequest(service, method, params) { json, status, error ->
            showProgress(false)
            if (error == null && status == 200) {
                onOk(json)
            } else {
                CustomDialog.showCustomDialog(this, getString(R.string.error),
                    error?.localizedMessage ?: json.optString("message", getString(R.string.unknown_error)), "OK")
            }
        }
    }

    private fun loadContacts() = request(Service.GET_CONTACTS, HttpMethodType.GET, hashMapOf()) { json ->
        contacts = json.optJSONArray("data")?.toObjectList() ?: emptyList()
        binding.textViewNoContacts.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
        binding.recyclerViewContacts.adapter?.notifyDataSetChanged()
    }

    private fun addContact() {
        logEvent("add_emergency_contact")
        val name = binding.editTextName.text.toString().trim()
        // The region handed to formatE164 comes from the network country, and falls back to "US"
        // when getNetworkCountry returns null.
        val region = NumberUtils.getNetworkCountry(this, false) ?: "US"
        val number = NumberUtils.formatE164(binding.editTextPhone.text.toString(), region)
        // A blank name is reported before an invalid number. A null or empty formatE164 result is
        // rejected, and the message quotes the number as it was typed.
        if (name.isEmpty() || number.isNullOrEmpty()) {
            val problem = if (name.isEmpty()) getString(R.string.please_enter_first_name)
            else getString(R.string.number_not_valid, binding.editTextPhone.text.toString())
            CustomDialog.showCustomDialog(this, getString(R.string.error), problem, "OK")
            return
        }
        request(Service.ADD_CONTACT, HttpMethodType.POST, hashMapOf("contact_name" to name, "contact_number" to number)) {
            // The fields are cleared only after the server accepted the contact, so a failed add
            // keeps the input for another try.
            binding.editTextName.text.clear()
            binding.editTextPhone.text.clear()
            // Reloads from the server rather than inserting locally, so the list shows the
            // server's stored values, such as the status flag.
            loadContacts()
        }
    }

    private fun deleteContact(contact: JSONObject) {
        // Nothing is sent until OK is pressed; cancel only closes the dialog.
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.confirm)
            .setMessage(getString(R.string.confirm_delete_contact, contact.optString("contact_name")))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                request(Service.DELETE_CONTACT, HttpMethodType.POST, hashMapOf("contact_id" to contact.optString("contact_id"))) {
                    loadContacts()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private inner class ContactsAdapter : RecyclerView.Adapter<ContactsAdapter.Holder>() {
        override fun getItemCount() = contacts.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.emergency_contact, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val contact = contacts[position]
            holder.itemView.findViewById<TextView>(R.id.emergencyContactName).text =
                "${contact.optString("contact_name")}\n${NumberUtils.formatInternational(contact.optString("contact_number")) ?: contact.optString("contact_number")}"
            holder.itemView.findViewById<ImageView>(R.id.imageVerified).visibility =
                if (contact.optInt("status", 0) > 0) View.VISIBLE else View.GONE
            // Long press is the only way to delete a contact here; returning true consumes the
            // press.
            holder.itemView.setOnLongClickListener {
                deleteContact(contact)
                true
            }
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view)
    }
}
