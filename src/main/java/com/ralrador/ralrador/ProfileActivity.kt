/*
 * Gathers the first-run profile, pre-filled from the stored user data: gender from three toggles,
 * a location name from the Places autocomplete fragment, the two switches and an optional photo.
 * Click and selection listeners write into the gender, location and photo fields, and submit()
 * reads them when the button is pressed. submit() checks gender and location, shows a progress
 * overlay and posts everything as a multipart update with the photo. On success it saves the
 * returned user data, stores the location choice and opens the intro, or the main screen if the
 * intro was already shown.
 */
package com.ralrador.ralrador

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import com.flaviofaria.kenburnsview.RandomTransitionGenerator
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.squareup.picasso.Picasso
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.databinding.ActivityProfileBinding
import com.ralrador.ralrador.maps.initPlaces
import com.ralrador.ralrador.tools.AnimationHelper
import com.ralrador.ralrador.tools.PhotoTaker
import com.ralrador.ralrador.tools.getHasLocationBgPermission
import com.ralrador.ralrador.tools.addBackgroundNotification
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.updateBackground
import java.util.Locale

/**
 * The first-run profile: gender, home location, the location and notification switches and a photo,
 * asked once after registration (or a log-in with an incomplete profile) before the intro.
 */
class ProfileActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener is set, so every listener and onResume can read it.
     */
    private lateinit var binding: ActivityProfileBinding
    /**
     * Built on first use, which is the first submit.
     */
    private val server: Server by lazy { Server(this) }
    /**
     * Holds "female", "male", "others" or "" for none; submit refuses an empty value.
     */
    private var gender = ""
    /**
     * Holds the chosen place's name; submit refuses a blank value.
     */
    private var location = ""
    /**
     * Stays null unless the user takes a photo; submitRequestWithImage then sends no image part.
     */
    private var photo: Bitmap? = null
    private val photoTaker = PhotoTaker(this)

    /**
     * Looked up again on every read; when no fragment has the tag "places", this is null and every
     * ?. call on it does nothing.
     */
    private val placesFragment: AutocompleteSupportFragment?
        get() = supportFragmentManager.findFragmentByTag("places") as? AutocompleteSupportFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPlaces(this)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.headerImage.setTransitionGenerator(RandomTransitionGenerator(30000, AccelerateDecelerateInterpolator()))

        val user = DM.getUserData(this)
        binding.textViewName.text = user.optString("full_name")
        binding.textViewEmail.text = user.optString("email")
        val picture = user.optString("3x_profile_pic")
        // An empty picture URL skips loading, so the layout's default image stays.
        if (picture.isNotEmpty()) Picasso.get().load(picture).into(binding.imageViewProfile)
        binding.imageViewProfile.setOnClickListener {
            // Each new photo replaces both the preview and the bitmap that will be uploaded.
            photoTaker.takeOne {
                photo = it
                binding.imageViewProfile.setImageBitmap(it)
            }
        }
        // The isNull checks matter because optString on a JSON null gives the text "null", which
        // would pass the blank check in submit.
        gender = if (user.isNull("gender")) "" else user.optString("gender")
        location = if (user.isNull("location")) "" else user.optString("location")
        // Shows the saved location in the autocomplete box; location already holds it, so
        // resubmitting without picking a place keeps it.
        placesFragment?.setText(location)
        showGender()
        // Each toggle is paired with the value the server gets. Tapping a checked toggle clears
        // gender; tapping another sets it, and showGender unchecks the rest, so the three act as
        // one choice that can also be cleared.
        for ((toggle, value) in listOf(binding.togFemale to "female", binding.togMale to "male", binding.togOther to "others")) {
            toggle.setOnClickListener {
                gender = if ((it as ToggleButton).isChecked) value else ""
                showGender()
            }
        }

        // The disclaimer about background location is shown until the user has seen it once.
        binding.locationDisclaimer.visibility =
            if (DM.getBooleanPref(this, "location_disclaimer")) View.GONE else View.VISIBLE
        // The flag is set as soon as the screen opens, so the disclaimer appears only on the first
        // opening.
        DM.setBooleanPref(this, "location_disclaimer", true)
        binding.switchLocationServices.isChecked = getHasLocationBgPermission()
        // Turning the switch on without background permission calls addBackgroundNotification and
        // flips the switch back off. That second change reaches this listener with false, which
        // does nothing.
        binding.switchLocationServices.setOnCheckedChangeListener { button, isChecked ->
            if (isChecked && !getHasLocationBgPermission()) {
                addBackgroundNotification()
                button.isChecked = false
            }
        }
        // Starts on at each opening; its state is only sent as allow_notification.
        binding.switchNotifications.isChecked = true
        binding.btnInfoLocationServices.setOnClickListener {
            CustomDialog.showCustomDialog(this, null, getString(R.string.location_services_info))
        }
        binding.btnInfoNotifications.setOnClickListener {
            CustomDialog.showCustomDialog(this, null, getString(R.string.notification_info))
        }

        // Name, ID and coordinates are requested, but only the name is kept.
        placesFragment?.setPlaceFields(listOf(Place.Field.NAME, Place.Field.ID, Place.Field.LAT_LNG))
        placesFragment?.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onPlaceSelected(place: Place) {
                // A place without a name gives "", which submit then rejects as blank.
                location = place.name ?: ""
            }

            // Errors leave location at its previous value.
            override fun onError(status: Status) {
            }
        })
        binding.btnSubmit.setOnClickListener { submit() }
    }

    override fun onResume() {
        super.onResume()
        binding.headerImage.updateBackground()
    }

    /**
     * Derives all three toggles from gender; any other value leaves all three unchecked.
     */
    private fun showGender() {
        binding.togFemale.isChecked = gender == "female"
        binding.togMale.isChecked = gender == "male"
        binding.togOther.isChecked = gender == "others"
    }

    private fun submit() {
        logEvent("save_profile")
        // Gender is checked first, so with both missing only the gender message appears.
        val problem = when {
            gender.isEmpty() -> R.string.select_gender
            location.isBlank() -> R.string.select_address
            else -> null
        }
        if (problem != null) {
            CustomDialog.showCustomDialog(this, getString(R.string.error), getString(problem), "OK")
            return
        }
        val overlay = binding.profileProgressOverlay.progressOverlay
        // The overlay is hidden again in the callback, whatever the outcome.
        AnimationHelper.animateView(overlay, View.VISIBLE, 1f, 1200L)
        // Language is the saved preference, falling back to the device language, or "" if the
        // lookup gives null. The switches are sent as "1" or "0".
        val params = hashMapOf(
            "location" to location,
            "gender" to gender,
            "language" to (DM.getPref(this, "language", Locale.getDefault().language) ?: ""),
            "location_services" to if (binding.switchLocationServices.isChecked) "1" else "0",
            "allow_notification" to if (binding.switchNotifications.isChecked) "1" else "0",
            "email" to DM.getUserData(this).optString("email")
        )
        server.submitRequestWithImage(Service.UPDATE_USER, "profile_pic", photo, params) { json, status, error ->
            AnimationHelper.animateView(overlay, View.GONE, 0f, 500L)
            val data = json.optJSONObject("data")
            // Success needs no exception, status 200 and a "data" object; anything else shows the
            // error dialog.
            if (error == null && status == 200 && data != null) {
                DM.saveUserData(data, this)
                DM.setBooleanPref(this, "background_location_updates", binding.switchLocationServices.isChecked)
                RalraDorApplication.getInstance(this).requestBgLocationUpdates()
                // CLEAR_TOP together with finish() keeps this screen out of the back stack.
                val next = if (DM.hasIntroBeenDisplayed(this)) MainActivity::class.java else IntroActivity::class.java
                startActivity(Intent(this, next).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            } else {
                // The message is the exception's when no HTTP reply came, otherwise the server's
                // "message", falling back to unknown_error.
                CustomDialog.showCustomDialog(this, getString(R.string.error),
                    error?.localizedMessage ?: json.optString("message", getString(R.string.unknown_error)), "OK")
            }
        }
    }
}
