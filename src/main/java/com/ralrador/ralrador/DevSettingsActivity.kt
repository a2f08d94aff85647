/*
 * Developer test screen that ties buttons to single features: uploading a randomly coloured circle
 * as profile picture, showing the current address and coordinates, taking a photo, a place
 * autocomplete field, and LinkedIn and Facebook login. The location updater is built lazily on
 * first use, which is onResume, after onCreate has inflated the binding its callback writes into.
 * It is then paused and resumed with the activity, so position updates only run while the screen
 * is in the foreground.
 */
package com.ralrador.ralrador

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.databinding.ActivityDevSettingsBinding
import com.ralrador.ralrador.tools.LocationUpdater
import com.ralrador.ralrador.tools.PhotoTaker
import org.json.JSONObject
import java.util.Random

class DevSettingsActivity : AppCompatActivity() {
    companion object {
    }

    lateinit var binding: ActivityDevSettingsBinding

    private val server: Server by lazy { Server(this) }
    private val userData: JSONObject by lazy { DM.getUserData(this) }

    /**
     * Lazy, so the updater and its gotLocation callback exist only once onResume first touches it.
     */
    private val location by lazy {     // Klasse, welche Standort laufend aktualisiert
        LocationUpdater(this) { gotLocation() }
    }

    private val photoTaker = PhotoTaker(this)

    /**
     * The circle is centred at (150, 250) with radius 150, so it spans the full 300-pixel width
     * and leaves 100 pixels free above and below. Each colour channel comes from nextInt(255), so
     * it lies between 0 and 254.
     */
    private fun createProfileBitmap(): Bitmap {
        // erzeugen eines Beispiel-Logos für das Profil-Photo
        val bmp = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint()
        val random = Random()

        paint.isAntiAlias = true
        paint.color = Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255))
        paint.style = Paint.Style.FILL
        canvas.drawCircle(150f, 250f, 150f, paint)
        return bmp
    }

    private fun getAddr() {   // Adresse des aktuellen Standorts anzeigen
        // A null address from the updater is shown as "--", so the field always gets replaced.
        val addr = location.getAddress() ?: "--"
        binding.txtAddr.text = addr
    }

    private fun getFbFragment(): FacebookLoginFragment? {
        return (supportFragmentManager.findFragmentByTag("facebook") as? FacebookLoginFragment)
    }

    private fun getPlaceFragment(): AutocompleteSupportFragment? {
        return (supportFragmentManager.findFragmentByTag("places") as? AutocompleteSupportFragment)
    }

    fun gotLocation() { // Callback aus LocationUpdater bei Positionsänderung
        val pos = location.lastLocation

        // A callback without a known position leaves the previously shown coordinates in place.
        if (pos != null) {
            binding.txtLocation.text = "${pos.latitude} / ${pos.longitude}"
        }
    }

    private fun sendProfileImage() {    // Versenden eines Bildes zum Profilbild
        // Gender and email are read from the stored user data on the first click. getString throws
        // a JSONException if either key is missing, and then no request is sent.
        val args = hashMapOf(
                "location" to "nowhere",
                "gender" to userData.getString("gender"),
                "location_services" to "1",
                "allow_notification" to "1",
                "email" to userData.getString("email")
        )

        // The upload runs through the server's callback. The outcome is only logged, and nothing
        // on screen changes.
        server.submitRequestWithImage(Service.UPDATE_USER,
                "profile_pic",
                createProfileBitmap(),
                args) { result,statusCode, ex ->
            if (ex != null) {
                Log.e("Profile", "error", ex)
            } else {
                Log.i("Profile", "Updated")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDevSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnUpdProfile.setOnClickListener { sendProfileImage() }
        binding.btnAddr.setOnClickListener { getAddr() }
        binding.btnPhoto.setOnClickListener {
            photoTaker.takeOne { binding.imgPhoto.setImageBitmap(it) }
        }

        // Both fragment lookups are null-safe, so a layout without a "places" fragment simply
        // skips the listener and the default text.
        getPlaceFragment()?.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onError(status: Status?) {
                Log.w("Place", "status = $status")
            }

            override fun onPlaceSelected(place: Place?) {
                Log.i("Place", "selected ${place?.address}")
            }
        })

        // laden einer Standard-Adresse
        getPlaceFragment()?.setText("Paris")

        // Such- und Löschbutton ausblenden
        findViewById<View>(com.google.android.libraries.places.R.id.places_autocomplete_search_button)?.visibility = View.GONE
        // Safe-call lookups of the Places widget's own views; if those ids are not in this layout,
        // nothing is hidden.
        findViewById<View>(com.google.android.libraries.places.R.id.places_autocomplete_clear_button)?.visibility = View.GONE

        binding.btnLinkedIn.setOnClickListener {
            startActivity(Intent(this, LinkedInLoginActivity::class.java))
        }

        // Whenever the Facebook fragment has user data, whether it already had it or gets it
        // later, it invokes this callback.
        getFbFragment()?.onLoggedIn {
            Log.i("FB", "loggedin with FB")
        }
    }

    override fun onPause() {
        super.onPause()
        location.pause()
    }

    override fun onResume() {
        super.onResume()
        location.resume()
    }
}
