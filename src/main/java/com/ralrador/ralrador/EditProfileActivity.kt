/*
 * Shows and edits the signed-in user's profile. onCreate fills the views from the stored user JSON
 * and wires the gender toggles, the location switch and a Places autocomplete fragment. The fields
 * userData, gender and textLocation are changed by those listeners and later read by save, which
 * uploads them with the current profile bitmap. Logout and account deletion each call the server
 * first and then clear local sign-in state. The emergency contact list is rebuilt on every resume
 * once READ_CONTACTS is granted. onCreate must run before any handler because every method reaches
 * the views through binding.
 */
package com.ralrador.ralrador

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.flaviofaria.kenburnsview.RandomTransitionGenerator
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.google.firebase.auth.FirebaseAuth
import com.instabug.library.Instabug
import com.squareup.picasso.Picasso
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.databinding.ActivityEditProfileBinding
import com.ralrador.ralrador.maps.initPlaces
import com.ralrador.ralrador.tools.AnimationHelper
import com.ralrador.ralrador.tools.PhotoTaker
import com.ralrador.ralrador.tools.RalraDorDeviceService
import com.ralrador.ralrador.tools.addBackgroundNotification
import com.ralrador.ralrador.tools.getHasLocationBgPermission
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.retrieveContactPhoto
import com.ralrador.ralrador.tools.toObjectList
import com.ralrador.ralrador.tools.updateBackground
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class EditProfileActivity : AppCompatActivity() {
    private lateinit var binding: ActivityEditProfileBinding

    /**
     * Built lazily on first access, so the Server gets this activity only after construction has
     * finished.
     */
    private val server: Server by lazy { Server(this) }

    /**
     * Replaced in onCreate by DM.getUserData. If the result is empty, the screen finishes, and
     * save reads "email" from it.
     */
    private var userData: JSONObject = JSONObject()

    /**
     * Holds "male", "others" or another value, and updateGender shows any other value as female.
     * save sends it exactly as stored.
     */
    private var gender: String = ""

    private val photoTaker: PhotoTaker = PhotoTaker(this)

    /**
     * Set before the first READ_CONTACTS request. As an instance field it starts false again
     * whenever the activity is recreated.
     */
    private var contactsAsked = false

    /**
     * Shows the progress overlay, posts USER_DELETE and, in the callback, hides the overlay and
     * branches on the exception and then on the status code.
     */
    private fun doDeleteAccount() {
        val progressOverlay = binding.editProfileProgressOverlay.progressOverlay
        AnimationHelper.animateView(progressOverlay, View.VISIBLE, 1f, 1200L)

        val params: MutableMap<String, String> = hashMapOf()

        // The map is empty, so this POST carries no form fields from this screen.
        server.submitRequest(Service.USER_DELETE, HttpMethodType.POST, params) { json, statusCode, ex ->
            AnimationHelper.animateView(binding.editProfileProgressOverlay.progressOverlay, View.GONE, 1f, 1200L)
            if (ex == null) {
                // Read before the status check so that a non-200 reply can show the server's text.
                // It falls back to the unknown_error string when "message" is absent.
                val message = json.optString("message", getString(R.string.unknown_error))
                if (statusCode == 200) {

                    // On success the account's sessions end, the login screen opens on a new task
                    // and this activity closes, so Back leads to no screen of the deleted account.
                    if (AccessToken.getCurrentAccessToken() != null)
                        LoginManager.getInstance().logOut()
                    RalraDorApplication.getInstance(this).removeBgLocationUpdates()
                    // An empty JSONObject is passed in place of the user data.
                    DM.saveUserData(JSONObject(), this)
                    FirebaseAuth.getInstance().signOut()
                    startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                } else {
                    CustomDialog.showCustomDialog(
                        this,
                        getString(R.string.error),
                        message,
                        "OK"
                    )
                }
            } else {
                CustomDialog.showCustomDialog(
                    this,
                    getString(R.string.error),
                    ex.localizedMessage,
                    "OK"
                )
            }
        }
    }

    /**
     * Does not show the overlay itself: logout() shows it before calling here, and the callback
     * only hides it.
     */
    private fun doLogout() {
        val params: MutableMap<String, String> = hashMapOf()

        server.submitRequest(Service.LOGOUT, HttpMethodType.GET, params) { json, statusCode, ex ->
            AnimationHelper.animateView(binding.editProfileProgressOverlay.progressOverlay, View.GONE, 0f, 500L)
            // Any reply without an exception continues into the local sign-out below, so a non-200
            // status is only logged and does not stop it.
            if (ex == null) {
                Log.i(
                    "Edit Profile", "Logout returned from server with $statusCode and message ${
                        json.optString(
                            "message",
                            getString(R.string.unknown_error)
                        )
                    }"
                )
                if (AccessToken.getCurrentAccessToken() != null)
                    LoginManager.getInstance().logOut()
                RalraDorApplication.getInstance(this).removeBgLocationUpdates()
                DM.saveUserData(JSONObject(), this)
                DM.deletePref(this, "BeaconAddress")
                DM.deletePref(this, "location_disclaimer")
                // The safe call disconnects only when a current device service exists.
                RalraDorDeviceService.current?.disconnect()
                FirebaseAuth.getInstance().signOut()
                // The intro flag is set to false here.
                DM.markIntroAsDone(this, false)
                Instabug.logoutUser()

                val intent = Intent(this, LoginActivity::class.java)
                // Unlike account deletion, which clears the whole task, CLEAR_TOP with SINGLE_TOP
                // reuses a LoginActivity already in the back stack, removes the screens above it
                // and delivers the intent to its onNewIntent. Otherwise a new instance is started.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                finish()
            } else {
                CustomDialog.showCustomDialog(
                    this,
                    getString(R.string.error),
                    ex.localizedMessage,
                    "OK"
                )
            }
        }
    }

    private fun getContacts() {
        // Contact photos are read from the device by phone number, so the server list is fetched
        // only once READ_CONTACTS is granted. A later grant calls this method again through
        // onRequestPermissionsResult. The permission is asked once per screen, so a denial is not
        // asked again on every resume.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (!contactsAsked) {
                contactsAsked = true
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.READ_CONTACTS), CONTACTS_REQUEST_CODE
                )
            }
        } else {
            binding.loadingIndicator.visibility = View.VISIBLE

            val params: MutableMap<String, String> = hashMapOf()
            server.submitRequest(Service.GET_CONTACTS, HttpMethodType.GET, params) { json, statusCode, ex ->
                binding.loadingIndicator.visibility = View.GONE

                // The list is emptied before the result is checked. Each resume therefore replaces
                // the rows instead of adding to them, and a failed call leaves the list empty.
                binding.emergencyContactsList.removeAllViews()
                if (ex == null) {
                    val message = json.optString("message", getString(R.string.unknown_error))
                    if (statusCode == 200) {
                        val data = json.optJSONArray("data")
                        // A missing or empty "data" array leaves the list empty and shows no
                        // dialog.
                        if (data != null && data.length() > 0) {
                            for (item in data.toObjectList()) {
                                // Inflated without a parent and then attached by addView below, so
                                // the row's own root layout params come from the row layout.
                                val view =
                                    layoutInflater.inflate(R.layout.emergency_contact, null, false)

                                val emergencyContactName = view.findViewById<TextView>(
                                    R.id.emergencyContactName
                                )
                                val emergencyContactImage = view.findViewById<ImageView>(
                                    R.id.emergencyContactImage
                                )
                                val imageVerified = view.findViewById<ImageView>(
                                    R.id.imageVerified
                                )

                                // A status above zero shows the verified badge. A missing status
                                // defaults to 0, which hides it.
                                imageVerified.visibility =
                                    if (item.optInt("status", 0) > 0) View.VISIBLE else View.GONE

                                // getString, unlike optString, throws JSONException when the key
                                // is absent.
                                val number = item.getString("contact_number")
                                // The photo comes from the device contacts, looked up by the
                                // number the server returned, and the result is set on the row as
                                // is.
                                val bitmap = retrieveContactPhoto(number)
                                emergencyContactImage.setImageBitmap(bitmap)
                                emergencyContactName.text = item.getString("contact_name")
                                // The row keeps the server's contact_id as its tag.
                                view.tag = item.getString("contact_id")
                                binding.emergencyContactsList.addView(view)

                                // Tapping a row opens the emergency contact screen without the
                                // "add" extra that addEmergencyContacts sets.
                                view.setOnClickListener {
                                    emergencyContacts(imageVerified)
                                }
                            }
                        }
                    } else {
                        CustomDialog.showCustomDialog(
                            this,
                            getString(R.string.error),
                            message,
                            "OK"
                        )
                    }
                } else {
                    CustomDialog.showCustomDialog(
                        this,
                        getString(R.string.error),
                        ex.localizedMessage,
                        "OK"
                    )
                }
            }
        }
    }

    /**
     * save refuses to send while this is blank, so a location has to come from stored data or from
     * a picked place.
     */
    private var textLocation: String = ""

    /**
     * Looked up by the tag "places" on every access. It is null when no such fragment exists or it
     * has another type, so every use below is null-safe.
     */
    private val editTextLocation: AutocompleteSupportFragment?
        get() = supportFragmentManager.findFragmentByTag("places") as? AutocompleteSupportFragment

    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE
        )
    }

    /**
     * Keeps the field and the visible autocomplete text in step.
     */
    private fun setTextLocation(textLocation: String) {
        this.textLocation = textLocation
        editTextLocation?.setText(textLocation)
    }

    /**
     * The bitmap goes straight into imageViewProfile. save reads it back from that view's
     * drawable, so this photo is what gets uploaded.
     */
    private fun takePhoto() {
        photoTaker.takeOne {
            binding.imageViewProfile.setImageBitmap(it)
        }
    }

    /**
     * Leaves exactly one toggle checked, so the three behave like a radio group.
     */
    private fun updateGender() {
        if (gender == "male") {
            binding.togFemale.isChecked = false
            binding.togOther.isChecked = false
            binding.togMale.isChecked = true
        } else if (gender == "others") {
            binding.togFemale.isChecked = false
            binding.togOther.isChecked = true
            binding.togMale.isChecked = false
        } else {
            binding.togFemale.isChecked = true
            binding.togOther.isChecked = false
            binding.togMale.isChecked = false
        }
    }

    /**
     * The "add" extra tells EmergencyContactActivity it was opened to add a contact.
     */
    fun addEmergencyContacts(view: View) {
        logEvent("emergency_contacts")
        val intent = Intent(this, EmergencyContactActivity::class.java)
        intent.putExtra("add", true)
        startActivity(intent)
    }

    fun changePassword(view: View) {
        startActivity(Intent(this, ChangePasswordActivity::class.java))
    }

    /**
     * Only the Yes button starts the deletion, and No just closes the dialog.
     */
    fun deleteAccount(view: View) {
        logEvent("delete_account")
        val dialog = AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.confirm)
            .setMessage(R.string.confirm_delete_account)
            .setPositiveButton("Yes") { _, _ ->
                doDeleteAccount()
            }
            .setNegativeButton("No") { _, _ -> }
        dialog.show()
    }

    /**
     * Returns to MainActivity without sending anything, so unsaved edits are dropped.
     */
    fun discard(view: View) {
        logEvent("discard_profile")

        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    fun earnMore(view: View) {
        CustomDialog.showCustomDialog(view.context, R.layout.dialog_points)
    }

    fun emergencyContacts(view: View) {
        logEvent("emergency_contacts")
        startActivity(Intent(this, EmergencyContactActivity::class.java))
    }

    /**
     * Without camera permission the photo is taken later, from onRequestPermissionsResult, once
     * the grant arrives.
     */
    fun getProfilePicture(view: View) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            takePhoto()
        } else {
            requestCameraPermission()
        }
    }

    /**
     * The overlay is shown here because doLogout only hides it.
     */
    fun logout(view: View) {
        logEvent("logout")
        val dialog = AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.confirm)
            .setMessage(R.string.confirm_logout)
            .setPositiveButton("Yes") { _, _ ->
                val progressOverlay = binding.editProfileProgressOverlay.progressOverlay
                AnimationHelper.animateView(progressOverlay, View.VISIBLE, 1f, 1200L)
                doLogout()
            }
            .setNegativeButton("No") { _, _ -> }
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the layout is inflated, so Places is set up before the autocomplete fragment
        // is used.
        initPlaces(this)
        binding = ActivityEditProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.loadingIndicator.visibility = View.GONE

        binding.headerImage.setTransitionGenerator(
            RandomTransitionGenerator(30000, AccelerateDecelerateInterpolator())
        )

        userData = DM.getUserData(this)
        // With no stored user data the activity finishes, but onNewIntent below is still called.
        if (userData.length() == 0) finish() else {
            val picture = userData.getString("3x_profile_pic")

            // Picasso loads the picture only when the URL is non-empty, so the image view
            // otherwise keeps its layout image.
            if (!picture.isNullOrEmpty())
                Picasso.get().load(picture).into(binding.imageViewProfile)
            binding.textViewName.text = userData.getString("full_name")
            val location = userData.getString("location")
            setTextLocation(location)
            binding.textViewPoints.text = userData.getString("points")
            // A missing gender starts as "female".
            gender = userData.optString("gender", "female")
            updateGender()
            binding.textViewEmail.text = userData.optString("email")

            // updateGender changes isChecked on the other toggles, which fires their listeners
            // again. Tapping male, for example, sets gender to "male", then unchecking female runs
            // its listener with gender left as "male", and the chain stops because setting a value
            // a button already has fires nothing. Unchecking the checked toggle keeps gender, and
            // updateGender checks it again.
            binding.togFemale.setOnCheckedChangeListener { button, _ ->
                gender = if (button.isChecked) "female" else gender
                updateGender()
            }

            binding.togOther.setOnCheckedChangeListener { button, _ ->
                gender = if (button.isChecked) "others" else gender
                updateGender()
            }

            binding.togMale.setOnCheckedChangeListener { button, _ ->
                gender = if (button.isChecked) "male" else gender
                updateGender()
            }

            binding.imageVerified.visibility =
                if (userData.optInt("verified") > 0) View.VISIBLE
                else View.GONE

            // On only when the stored flag is "1" and background location permission is held, so a
            // lost permission shows the switch off.
            binding.switchLocationServices.isChecked =
                userData.optString("location_services") == "1"
                        && getHasLocationBgPermission()

            binding.switchNotifications.isChecked =
                userData.optString("allow_notification") == "1"

            // Turning the switch on without background permission shows the notification and
            // forces the switch back off. That reset fires this listener again with false, which
            // takes the else branch and writes false once more.
            binding.switchLocationServices.setOnCheckedChangeListener { button, isChecked ->
                val hasPermission = getHasLocationBgPermission()
                if (isChecked && !hasPermission) {
                    addBackgroundNotification()
                    button.isChecked = false
                    DM.setBooleanPref(
                        this,
                        "background_location_updates",
                        false
                    )
                    return@setOnCheckedChangeListener
                } else DM.setBooleanPref(
                    this,
                    "background_location_updates",
                    isChecked
                )
            }

            // Limits the returned place data to name, id and coordinates, and only the name is
            // kept.
            editTextLocation?.setPlaceFields(
                mutableListOf(
                    Place.Field.NAME,
                    Place.Field.ID,
                    Place.Field.LAT_LNG
                )
            )

            editTextLocation?.setOnPlaceSelectedListener(object : PlaceSelectionListener {
                override fun onPlaceSelected(place: Place) {
                    val text = place.name
                    // A place without a name sets the location to an empty string, which save then
                    // rejects.
                    setTextLocation(text ?: "")
                }

                override fun onError(status: Status) {
                }

            })

            // The search and clear buttons of the autocomplete fragment are hidden, leaving only
            // its text field.
            editTextLocation?.view?.findViewById<View>(R.id.places_autocomplete_search_button)?.visibility =
                View.GONE

            editTextLocation?.view?.findViewById<View>(R.id.places_autocomplete_clear_button)?.visibility =
                View.GONE

            val searchInput =
                editTextLocation?.view?.findViewById<EditText>(R.id.places_autocomplete_search_input)

            // The hint and the 16dp text size apply to the fragment's own input field.
            searchInput?.hint = "city, state"
            searchInput?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

            binding.headerImage.setTransitionGenerator(
                RandomTransitionGenerator(30000, AccelerateDecelerateInterpolator())
            )
        }

        // Sends the launch intent through onNewIntent, so a "logout" extra triggers logout both at
        // launch and on later delivery to this instance.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent != null && intent.hasExtra("logout")) {
            doLogout()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            CAMERA_REQUEST_CODE -> {
                // Each request asks for a single permission, so only the first result is checked.
                // A denial does nothing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto()
                }
            }

            CONTACTS_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContacts()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the emergency contact screen reloads the list.
        getContacts()
        binding.headerImage.updateBackground()
    }

    fun openSettings(view: View) {
        logEvent("settings")
        startActivity(Intent(this, RalraDorPreferencesActivity::class.java))
    }

    @Throws(JSONException::class)
    fun save(view: View) {
        logEvent("save_profile")
        // A blank location shows the select_address dialog and sends nothing.
        if (textLocation.isNotBlank()) {
            val progressOverlay = binding.editProfileProgressOverlay.progressOverlay
            AnimationHelper.animateView(progressOverlay, View.VISIBLE, 1f, 1200L)

            // Uses the stored language, or the device language when none is stored. A null result
            // becomes an empty string.
            val language = DM.getPref(
                this,
                "language",
                Locale.getDefault().language
            ) ?: ""

            val turnedOnLocationServices = binding.switchLocationServices.isChecked

            // The switches are sent as "1" or "0", the same form onCreate compares against when
            // reading the stored data.
            @Suppress("RemoveExplicitTypeArguments")
            val params = hashMapOf<String, String>(
                "location" to textLocation,
                "gender" to gender,
                "language" to language,
                "location_services" to if (turnedOnLocationServices) "1" else "0",
                "allow_notification" to if (binding.switchNotifications.isChecked) "1" else "0",
                "email" to userData.getString("email")
            )

            // Only a BitmapDrawable's bitmap is uploaded. Any other drawable gives null for the
            // image.
            val imageViewDrawable = binding.imageViewProfile.drawable
            val bitmap =
                if (imageViewDrawable is BitmapDrawable) imageViewDrawable.bitmap else null

            server.submitRequestWithImage(
                Service.UPDATE_USER,
                "profile_pic",
                bitmap,
                params
            ) { json, statusCode, ex ->
                AnimationHelper.animateView(
                    binding.editProfileProgressOverlay.progressOverlay,
                    View.GONE,
                    0f,
                    500L
                )
                if (ex == null) {
                    val message = json.getString("message")
                    if (statusCode == 200) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                        // On success the returned "data" object is passed to DM.saveUserData. Then
                        // MainActivity is brought forward, the background location state is
                        // updated and this screen finishes.
                        val data = json.getJSONObject("data")
                        DM.saveUserData(data, this)
                        val intent = Intent(this, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)

                        // Written again from the switch's final state, so the preference matches
                        // what the server just accepted.
                        DM.setBooleanPref(
                            this,
                            "background_location_updates",
                            binding.switchLocationServices.isChecked
                        )


                        // Background location updates are requested or removed to match the saved
                        // switch state.
                        if (binding.switchLocationServices.isChecked)
                            RalraDorApplication.getInstance(this).requestBgLocationUpdates()
                        else
                            RalraDorApplication.getInstance(this).removeBgLocationUpdates()

                        finish()
                    } else {
                        // A non-200 reply keeps the screen open with the server's message, and
                        // nothing is stored locally.
                        CustomDialog.showCustomDialog(
                            view.context,
                            getString(R.string.error),
                            message,
                            "OK"
                        )
                    }
                } else {
                    CustomDialog.showCustomDialog(
                        view.context,
                        getString(R.string.error),
                        ex.localizedMessage,
                        "OK"
                    )
                }
            }
        } else {
            CustomDialog.showCustomDialog(
                this,
                getString(R.string.error),
                getString(R.string.select_address),
                "OK"
            )
        }
    }

    /**
     * Each info handler shows a dialog with no title and a fixed string.
     */
    fun showEmergencyContactsInfo(view: View) {
        CustomDialog.showCustomDialog(view.context, null, getString(R.string.emergency_contacts_info))
    }

    fun showLocationInfo(view: View) {
        CustomDialog.showCustomDialog(
            view.context,
            null,
            getString(R.string.location_services_info)
        )
    }

    fun showNotificationInfo(view: View) {
        CustomDialog.showCustomDialog(view.context, null, getString(R.string.notification_info))
    }

    fun verifyNumber(view: View) {
        startActivity(Intent(this, NumberVerificationActivity::class.java))
    }

    companion object {
        /**
         * These codes tell the two permission results apart in onRequestPermissionsResult.
         */
        private const val CAMERA_REQUEST_CODE = 101
        private const val CONTACTS_REQUEST_CODE = 102
    }
}
