/*
 * Follows one SOS alert: it takes an alert code from the launching intent, loads the alert's
 * details from the app server, and plots the alerted user's positions from the Firebase Realtime
 * Database on a Google map. The alert code comes in through onNewIntent, which calls getAlert, and
 * tracking starts in getTrackingLocations. That needs both the map and the code, so either
 * onMapReady or the getAlert reply starts it, whichever comes second. When someone other than the
 * alerting user opens an active alert, it can join an audio conference through Twilio Voice or a
 * video room through TwilioVideoController, each after fetching a server token for the room named
 * by the alert code. alertCode, currentCall and the markers list are shared by the UI handlers,
 * the Firebase listeners and the call callbacks, and AlertListener clears them when the alert is
 * switched off.
 */
package com.ralrador.ralrador

import android.app.PictureInPictureParams
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.twilio.video.VideoView
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.ConnectOptions
import com.twilio.voice.Voice
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.databinding.ActivityTrackerBinding
import com.ralrador.ralrador.tools.blink
import com.ralrador.ralrador.tools.getBooleanRemoteConfig
import com.ralrador.ralrador.tools.getRoundedShape
import com.ralrador.ralrador.tools.isAudioEnabled
import com.ralrador.ralrador.tools.isVideoEnabled
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.logException
import com.what3words.javawrapper.request.Coordinates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Locale

class TrackerActivity : AppCompatActivity(), OnMapReadyCallback,
    TwilioVideoController.TwilioVideoListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    internal lateinit var binding: ActivityTrackerBinding

    /**
     * Root reference of the Realtime Database; every tracking path is built below it from the
     * alert code.
     */
    private lateinit var mDatabase: DatabaseReference
    /**
     * Icon for earlier positions; lastPositionIcon marks only the newest one. Both are set in
     * onMapReady, before any marker can exist.
     */
    private lateinit var trackerIcon: BitmapDescriptor
    private lateinit var lastPositionIcon: BitmapDescriptor

    private val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    private val server by lazy { Server(this) }

    /**
     * Code of the alert being followed. It is also the Twilio room name and the "alert" call
     * parameter, and it is cleared when the alert is deactivated or the screen is destroyed.
     */
    private var alertCode: String? = null
    /**
     * Set from the alert's "user_id" once getAlert succeeds; it stays null until then, so isUser
     * is false before the reply.
     */
    private var userId: Int? = null
    private var hasLocationPermission = false
    private var hasCameraPermission = false
    // Each permission is asked for once while this screen is open, so a refusal is not asked again
    // on every resume.
    private var locationAsked = false
    private var cameraAsked = false
    private var activeAlert = false
    /**
     * Which link was last requested or offered by the server; toggleVideo and call set them as a
     * pair, so that only one of them is true.
     */
    private var call = false
    private var video = false
    private var hasVideoSupport = false
    /**
     * Kept so the same request object can be handed back when focus is released on API 26 and
     * above.
     */
    private var focusRequest: AudioFocusRequest? = null

    internal lateinit var videoController: TwilioVideoController

    private var googleMap: GoogleMap? = null
    /**
     * Audio mode from before the call, restored by setAudioFocus(false).
     */
    private var savedAudioMode = 0
    /**
     * Set only by TrackerCallListener callbacks and cleared on failure or disconnect, so a
     * non-null value means a Twilio Voice call exists.
     */
    private var currentCall: Call? = null
    private val w3w by lazy { RalraDorApplication.getInstance(this).w3w }

    /**
     * Starting centre before the camera first settles; mapStabilized replaces it with the camera
     * target.
     */
    private var centreLocation = SYDNEY
    private var lastLocation: LatLng? = null
    private var userMarker: Marker? = null
    /**
     * Every marker added to the map, kept so that onDestroy can remove them; onMapReady checks it
     * to know whether positions are already drawn.
     */
    private val markers =ArrayList<Marker>()
    /**
     * Last zoom reported when the camera went idle; new positions are shown at this zoom, but
     * never below 16.
     */
    private var currentZoom = 16F

    private val locationsListener = LocationsListener()
    private val alertListener = AlertListener()
    private var locationsQuery: Query? = null
    private var alertActiveReference: DatabaseReference? = null
    private var alertActive = false
    private val handler = Handler(Looper.myLooper()!!)
    // Picasso holds its targets weakly, so the picture's target is kept here until it loads.
    private var profileTarget: Target? = null

    /**
     * Draws one position as the newest marker and moves the camera to it. A repeat of the current
     * newest position is ignored. Otherwise the previous newest marker is switched to trackerIcon.
     * Example: A then B gives A with track_pin and B with pin, and a second B does nothing.
     * Without a map no marker is drawn, but lastLocation and the address text are still updated.
     */
    private fun addNewLocation(latitude: Double, longitude: Double, zoom: Float) {
        val latLng = LatLng(latitude, longitude)
        if (userMarker?.position == latLng) return
        userMarker?.setIcon(trackerIcon)
        userMarker = googleMap?.addMarker(MarkerOptions().position(latLng).icon(lastPositionIcon))
        userMarker?.let { markers.add(it) }
        lastLocation = latLng
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
        getLocationAddress(latitude, longitude)
    }

    /**
     * Only the first address line is shown.
     */
    private fun buildAddress(address: Address): String {
        return address.getAddressLine(0)
    }

    /**
     * Joins the Twilio Voice conference for the current alert. If alertCode was cleared before the
     * token arrived, it does nothing. Any existing call is dropped first, and audio focus and
     * communication mode are set before Voice.connect. A connect exception is only logged.
     */
    private fun connectToConference(token: String) {
        val code = alertCode
        if (code.isNullOrEmpty()) return
        currentCall?.disconnect()
        val params = HashMap<String, String>()
        params["alert"] = code
        val connectOptions = ConnectOptions.Builder(token)
            .params(params)
            .build()
        try {
            Toast.makeText(this, R.string.connecting_audio_link, Toast.LENGTH_LONG).show()
            setAudioFocus(true)
            Voice.connect(this, connectOptions, TrackerCallListener(this))
        } catch (ex: Exception) {
            Log.w(TAG, "Error connecting call", ex)
        }
    }

    /**
     * Asks the server for a Twilio token for the given room, identified by the stored user's
     * "user_id" (0 when absent). The callback runs only when the response has a non-empty "token";
     * otherwise nothing happens and nothing is shown.
     */
    private fun fetchTwilioToken(room: String, session: ((String) -> Unit)) {
        val id = DM.getUserData(this).optInt("user_id")
        val params = hashMapOf<String?, Any?>("id" to id, "room" to room)
        server.submitRequest(Service.TWILIO_TOKEN, HttpMethodType.GET, params) { response, _, _ ->
            val token = response.optString("token")
            if (token.isNullOrEmpty()) return@submitRequest
            session(token)
        }
    }

    /**
     * Loads the alert from the server and sets up the screen for it. A non-200 reply shows the
     * server's message, or a generic error, and OK closes the screen. A reply without "data" is
     * ignored.
     */
    private fun getAlert() {
        val code = alertCode
        if (code.isNullOrEmpty()) {
            Log.w(TAG, "Alert code is null")
            return
        }
        val url = "${server.baseUrl}user/alert/$code"
        server.submitRequest(url, HttpMethodType.GET) { json, status, _ ->
            if (status != 200) {
                val message = json.optString("message", getString(R.string.unknown_error))
                AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.sos_alert))
                    .setMessage(message)
                    .setPositiveButton("OK") { _, _ -> finish() }
                    .show()
                return@submitRequest
            }
            val data = json.optJSONObject("data") ?: return@submitRequest
            userId = data.optInt("user_id")
            // The profile picture is fetched only for a positive user id; the avatar blinks only
            // when Picasso loaded it from the network, not from its caches.
            if (userId!! > 0) {
                val url = "${server.baseUrl}user/picture/$userId"
                Picasso.get().load(url)
                    .into(object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            binding.imageButtonProfile.setBackgroundResource(R.drawable.white_circle)
                            binding.imageButtonProfile.setImageBitmap(this@TrackerActivity.getRoundedShape(bitmap!!))
                            if (Picasso.LoadedFrom.NETWORK == from) {
                                //start blinking profile image
                                binding.imageButtonProfile.blink(3, 500, 0)
                            }
                        }

                        override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        }

                    }.also { profileTarget = it })
            }
            // The alerting user viewing their own alert gets no call, video or status controls.
            if (isUser) {
                //prevent user of calling itself
                binding.imageButtonVideoSide.visibility = View.GONE
                binding.imageButtonCall.visibility = View.GONE
                binding.status.visibility = View.GONE
            }
            //get user locations
            if (googleMap != null) getTrackingLocations()
            activeAlert = data.optBoolean("active", false)
            if (!activeAlert) {
                binding.status.visibility = View.GONE
                //alert not active
                AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.sos_alert))
                    .setMessage(getText(R.string.sos_alert_not_active))
                    .setPositiveButton("OK") { _, _ -> }
                    .show()
            } else if (!isUser) {
                binding.status.visibility = View.VISIBLE

                binding.imageButtonVideoSide.visibility = if (isVideoEnabled()) View.VISIBLE else View.GONE
                binding.imageButtonCall.visibility = if (isAudioEnabled()) View.VISIBLE else View.GONE

                call = data.optBoolean("call", false)
                video = data.optBoolean("video", false)
                // Choice of link: with neither flag the speaker button is hidden. Video is used
                // only when it is both offered and supported. Example: call=true, video=true and
                // no video support joins the audio conference.
                if (!call && !video) {
                    binding.imageButtonSpeaker.visibility = View.GONE
                } else if (hasVideoSupport && video) {
                    binding.imageButtonVideoSide.visibility = View.VISIBLE
                    //connect to twilio video
                    fetchTwilioToken(code) { token -> videoController.connectToRoom(code, token) }
                } else if (call) {
                    fetchTwilioToken(code) { token -> connectToConference(token)}
                }
            }
        }
    }

    /**
     * Fills the coordinate and address texts with two independent background lookups. The
     * coordinate text always gets the plain coordinates, with the what3words address on a second
     * line after "///" when the lookup returns words; it is set in finally, so a what3words
     * failure still shows the raw coordinates.
     */
    private fun getLocationAddress(latitude: Double, longitude: Double) {
        try {
            var coordinates = "Coordinates: $latitude, $longitude"
            MainScope().launch(Dispatchers.IO) {
                try {
                    val w3w = w3w.convertTo3wa(Coordinates(latitude, longitude))
                        .execute().words
                    if (!w3w.isNullOrBlank())
                        coordinates = "$coordinates\n///${w3w}"
                } catch (ex: Exception) {
                    this@TrackerActivity.logException(ex)
                    Log.e(TAG, "w3w coordinates error", ex)
                } finally {
                    MainScope().launch(Dispatchers.Main) {
                        binding.userCoordinates.text = coordinates
                    }
                }
            }
            // getFromLocation is a blocking lookup too, so it runs on the IO dispatcher and the
            // address is shown on the main thread. Any failure is logged, and the address text is
            // left as it was.
            MainScope().launch(Dispatchers.IO) {
                try {
                    val addresses = Geocoder(
                        applicationContext,
                        Locale.getDefault()
                    ).getFromLocation(latitude, longitude, 1)
                    MainScope().launch(Dispatchers.Main) {
                        // An empty geocoder result shows the waiting text instead of an address.
                        if (addresses.isNullOrEmpty()) {
                            binding.userAddress.setText(getText(R.string.waiting_location))
                        } else {
                            binding.userAddress.text = buildAddress(addresses[0])
                        }
                    }
                } catch (ex: Exception) {
                    this@TrackerActivity.logException(ex)
                    Log.e(TAG, "Location error", ex)
                }
            }
        } catch (ex: Exception) {
            logException(ex)
            Log.e(TAG, "Location error", ex)
        }
    }

    /**
     * Starts following the alert's database node. Needs a non-empty alertCode and is reached only
     * once the map exists (from onMapReady, or from getAlert when the map is already set). The
     * child listener is first called for each stored location in order and then for each new one,
     * so the whole path is drawn.
     */
    private fun getTrackingLocations() {
        if (alertCode.isNullOrEmpty()){
            Log.w(TAG, "Invalid alert code")
            return
        }
        // Live positions and the alert's active flag, attached once for the alert being followed.
        if (locationsQuery == null) {
            locationsQuery = mDatabase.child("/track/${alertCode}/locations").also { it.addChildEventListener(locationsListener) }
            // The active flag is watched apart from the locations, so AlertListener can stop
            // tracking when it turns false.
            alertActiveReference = mDatabase.child("/track/${alertCode}/active").also { it.addValueEventListener(alertListener) }
        }
        //get all user locations, only once
        mDatabase.child("/track/${alertCode}").addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                // Reading the alert failed, log a message
                Log.w(TAG, "Alert code DB onCancelled", error.toException())
                alertActive = false
            }

            // A node that cannot be mapped to UserAlert shows a generic error and is logged.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                try{
                    dataSnapshot.getValue(UserAlert::class.java)
                }catch (ex:Exception){
                    Toast.makeText(applicationContext, R.string.unknown_error, Toast.LENGTH_LONG).show()
                    Log.w(TAG, "Database error", ex)
                    this@TrackerActivity.logException(ex)
                }
            }
        })
    }

    /**
     * True only when the alert's user id is known and equals the signed-in user's id.
     */
    private val isUser: Boolean
        private get() {
            val userId = userId
            val currentUserId = DM.getUserID(this)
            return userId != null && userId == currentUserId
        }

    /**
     * Called when the camera goes idle, so later positions keep the zoom the viewer chose; it does
     * nothing without a map.
     */
    private fun mapStabilized() {
        if (googleMap == null) return
        centreLocation = googleMap!!.cameraPosition.target
        currentZoom = googleMap!!.cameraPosition.zoom
    }

    /**
     * Tells the server which kind of link ("audio" or "video") is wanted for the alert; the reply
     * is not read.
     */
    private fun requestCall(type: String, alert: String) {
        val params = hashMapOf("type" to type, "alert" to alert)
        //notify the server of the call request
        server.submitRequest(Service.USER_CALL_REQUEST, HttpMethodType.POST, params) { _, _, _ -> }
    }

    fun refreshTrackingLocations(view: View) {
    }

    /**
     * Video room connected: the call and speaker controls give way to hangup, camera, map and
     * video controls.
     */
    override fun onConnected() {
        binding.imageButtonCall.visibility = View.GONE
        binding.imageButtonSpeaker.visibility = View.GONE
        binding.imageButtonHangup.visibility = View.VISIBLE
        binding.imageButtonSpeaker.visibility = View.GONE
        //enable map and camera if video is active
        binding.imageButtonCameraSide.visibility = View.VISIBLE
        binding.imageButtonMap.visibility = View.VISIBLE
        binding.imageButtonVideoSide.visibility = View.VISIBLE
        binding.sideButtons.visibility = View.VISIBLE
    }

    /**
     * Video room gone: the call button comes back only when audio is enabled, and the camera and
     * map controls are hidden.
     */
    override fun onDisconnected() {
        //disable map and camera if video is not connected
        binding.imageButtonCall.visibility = if (isAudioEnabled()) View.VISIBLE else View.GONE
        binding.imageButtonSpeaker.visibility = View.GONE
        binding.imageButtonHangup.visibility = View.GONE
        binding.imageButtonSpeaker.visibility = View.GONE
        binding.imageButtonMap.visibility = View.GONE
        binding.imageButtonCameraSide.visibility = View.GONE
    }

    /**
     * true saves the current audio mode, takes transient voice-call focus and switches to
     * communication mode; false restores the saved mode and gives focus back. Calls should come in
     * pairs, because false without an earlier true sets mode 0, which is MODE_NORMAL. Focus
     * changes reported by the system are not acted on.
     */
    private fun setAudioFocus(setFocus: Boolean) {
        if (setFocus) {
            savedAudioMode = audioManager.mode
            // Request audio focus
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener { focusChange: Int? -> }
                    .build()
                audioManager.requestAudioFocus(focusRequest!!)
            } else {
                audioManager.requestAudioFocus(
                    { focusChange: Int? -> },
                    AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            }
            // Switch to communication mode for the call
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
        } else {
            audioManager.setMode(savedAudioMode)
            if (focusRequest != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocusRequest(
                        focusRequest!!
                    )
                }
            } else {
                audioManager.abandonAudioFocus(null)
            }
        }
    }

    /**
     * Keeps the speaker icon in step with the real speakerphone state, so it is called after every
     * change.
     */
    private fun updateSpeaker() {
        val isSpeakerOn = audioManager.isSpeakerphoneOn
        if (isSpeakerOn) {
            binding.imageButtonSpeaker.setImageResource(R.drawable.ic_outline_volume_up_24)
        } else {
            binding.imageButtonSpeaker.setImageResource(R.drawable.ic_outline_volume_off_24)
        }
    }

    /**
     * Starts an audio link: drops any existing call, asks the server for an audio call on this
     * alert and then joins the conference once a token arrives. Without an alert code it only
     * drops the existing call.
     */
    fun call(view: View) {
        logEvent("track_audio_call")
        currentCall?.disconnect()
        if (alertCode != null) {
            requestCall("audio", alertCode!!)
            call = true
            video = false
            val room = alertCode ?: return
            fetchTwilioToken(room) { token -> connectToConference(token) }
        }
    }

    /**
     * The clicked view must be a TextView, or the cast throws; its text goes to the clipboard as
     * plain text.
     */
    fun copyText(v: View) {
        val sourceText = v as TextView
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText("text", sourceText.text)
        clipboard?.setPrimaryClip(clip)
        Toast.makeText(this, R.string.text_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Ends both kinds of link; the buttons are reset by the disconnect callbacks, not here.
     */
    fun hangup(view: View) {
        logEvent("track_hangup")
        videoController.room?.disconnect()
        currentCall?.disconnect()
    }

    /**
     * Moves the camera back to the newest position at zoom 16; it does nothing before any position
     * is known.
     */
    fun lastLocation(view: View) {
        val location = lastLocation
        if (location != null) googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16F))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before onResume, which needs it to decide whether to ask for the camera.
        hasVideoSupport = getBooleanRemoteConfig("video", false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        // Lets the layout draw under the system bars; on API 26 and above the light-bar flags
        // above keep their icons readable on a light background.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        binding = ActivityTrackerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //init UI
        binding.imageButtonSpeaker.visibility = View.GONE

        // The video controller and database reference are set up before onNewIntent, because
        // getAlert can use both once its reply comes back.
        videoController = TwilioVideoController(this)
        videoController.setListener(this)
        mDatabase = FirebaseDatabase.getInstance().reference
        logEvent("track_user", null)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        mapFragment?.getMapAsync(this)

        // When no Firebase user is signed in, an anonymous one is created; onDestroy signs it out
        // again.
        if (FirebaseAuth.getInstance().currentUser == null)
            FirebaseAuth.getInstance().signInAnonymously()
        //handle the launching intent
        onNewIntent(intent)

        updateSpeaker()
    }

    /**
     * Icons are created before tracking starts, because addNewLocation uses them as soon as a
     * marker exists. Tracking starts here only if no markers were drawn yet.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        trackerIcon = BitmapDescriptorFactory.fromResource(R.drawable.track_pin)
        lastPositionIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin)
        if (markers.isEmpty())
            getTrackingLocations()
        googleMap.setOnCameraIdleListener { mapStabilized() }
    }

    override fun onResume() {
        super.onResume()
        // A closing screen asks for no permissions.
        if (isFinishing) return
        hasLocationPermission = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        // Location is asked for (request code 100) only when it is missing and has not been asked
        // for yet on this screen.
        val askLocation = !hasLocationPermission && !locationAsked
        if (askLocation) {
            locationAsked = true
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ), 100
            )
        }
        hasCameraPermission = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        // The camera is only requested when video is enabled in remote config, and not while the
        // location dialog is open: it is asked on the resume after that dialog. Request code 200 is
        // matched below.
        if (!hasCameraPermission && hasVideoSupport && !askLocation && !cameraAsked) {
            cameraAsked = true
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.CAMERA
                ), 200
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked; for code 100 that is fine location. The flags are only
        // ever set to true here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            100 -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    hasLocationPermission = true
                }
            }
            200 -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    hasCameraPermission = true
                }
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Tears the screen down: signs out an anonymous user and clears alertCode, so a token that
     * arrives later is ignored by connectToConference. It also releases audio, detaches both
     * Firebase listeners, removes the markers and ends the call and video.
     */
    override fun onDestroy() {
        super.onDestroy()
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser != null && currentUser.isAnonymous) FirebaseAuth.getInstance().signOut()
        alertCode = null
        setAudioFocus(false)

        locationsQuery?.removeEventListener(locationsListener)
        alertActiveReference?.removeEventListener(alertListener)

        if (googleMap != null) {
            //clear markers
            markers.forEach { marker -> marker.remove() }
            markers.clear()
        }

        currentCall?.disconnect()
        videoController.destroy()
        //remove cameras
        val remoteViews = binding.remoteViews
        // Every child of remoteViews is cast to VideoView, so that container must hold only video
        // views.
        for (view: View in remoteViews.children) {
            videoController.cameraVideoTrack?.removeSink(view as VideoView)
        }
    }

    fun openSettings(view: View) {
        logEvent("track_settings")
        startActivity(
            Intent(
                this, RalraDorPreferencesActivity::class.java
            )
        )
    }

    fun toggleCamera(view: View) {
        logEvent("track_toggle_camera")
        videoController.toggleCamera()
    }

    /**
     * The map button switches the cameras through the video controller rather than touching the
     * map.
     */
    fun toggleMap(view: View) {
        logEvent("track_toggle_map")
        videoController.hideShowCameras()
    }

    fun toggleVideoSize(view: View) {
    }

    fun toggleSpeaker(view: View) {
        logEvent("track_toggle_speaker")
        // Flips the speakerphone and refreshes the icon to match.
        audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
        updateSpeaker()
    }

    /**
     * With no video room, a tap starts video: it asks the server for a video call, then joins the
     * room named by the alert code once a token arrives. With a room connected, or with no alert
     * code, the tap switches the local video on or off.
     */
    fun toggleVideo(view: View) {
        if (videoController.isDisconnected()) {
            logEvent("track_video_call")
            if (alertCode != null) {
                requestCall("video", alertCode!!)
                video = true
                call = false
                val room = alertCode ?: return
                fetchTwilioToken(room) { token -> videoController.connectToRoom(room, token) }
                return
            }
        }
        logEvent("track_toggle_video")
        videoController.toggleLocalVideo()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    /**
     * Watches the alert's active flag. A value that is missing or not a Boolean is ignored. When
     * it turns false, the call is dropped, the code is cleared and both listeners are removed,
     * this one included, so no further updates arrive.
     */
    inner class AlertListener : ValueEventListener {

        override fun onDataChange(snapshot: DataSnapshot) {
            val isActive = snapshot.value as? Boolean ?: return
            activeAlert = isActive
            if (!isActive) {
                alertActive = false
                alertCode = null
                currentCall?.disconnect()
                Toast.makeText(this@TrackerActivity, R.string.sos_alert_deactivated, Toast.LENGTH_LONG).show()
                locationsQuery?.removeEventListener(locationsListener)
                alertActiveReference?.removeEventListener(alertListener)
            }
        }

        override fun onCancelled(error: DatabaseError) {

        }

    }

    /**
     * Draws each location child as it arrives; children that cannot be mapped are logged and
     * skipped. The zoom used is currentZoom, but at least 16. Example: a viewer at 18 stays at 18,
     * and one at 12 is moved to 16.
     */
    inner class LocationsListener : ChildEventListener {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
            try {
                val location = snapshot.getValue(UserAlertLocation::class.java) ?: return
                Log.w(TAG, "incoming location ${snapshot.value}")
                addNewLocation(location.latitude, location.longitude, if (currentZoom < 16F) 16F else currentZoom)
            } catch (ex: Exception) {
                Log.w(TAG, "Error", ex)
            }
        }

        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
        }

        override fun onChildRemoved(snapshot: DataSnapshot) {
        }

        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
        }

        override fun onCancelled(error: DatabaseError) {
        }


    }

    /**
     * Mirrors the Twilio Voice call state into the activity's buttons and currentCall. It holds
     * the activity directly, so callbacks act on the screen that started the call.
     */
    class TrackerCallListener(private val trackerActivity: TrackerActivity) : Call.Listener {

        override fun onRinging(call: Call) {
            Log.w("TrackerCallListener", "Call ringing")
            // currentCall is set as early as ringing, so hangup can end a call that is not yet
            // connected.
            trackerActivity.currentCall = call
            trackerActivity.binding.imageButtonSpeaker.visibility = View.VISIBLE
        }

        override fun onConnected(call: Call) {
            Log.w("TrackerCallListener", "Call connected")
            trackerActivity.binding.imageButtonHangup.visibility = View.VISIBLE
            trackerActivity.binding.imageButtonCall.visibility = View.GONE
            trackerActivity.binding.imageButtonVideoSide.visibility = View.GONE
            trackerActivity.binding.imageButtonSpeaker.visibility = View.VISIBLE
            trackerActivity.currentCall = call
            Toast.makeText(trackerActivity, R.string.audio_link_established, Toast.LENGTH_LONG)
                .show()
        }

        override fun onReconnecting(call: Call, callException: CallException) {
            Log.w("TrackerCallListener", "Call reconnecting")
            trackerActivity.currentCall = call
            trackerActivity.binding.imageButtonSpeaker.visibility = View.GONE
            Toast.makeText(
                trackerActivity,
                R.string.reestablishing_audio_link,
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * The speaker button is shown again after reconnecting, and hidden while reconnecting.
         */
        override fun onReconnected(call: Call) {
            Log.w("TrackerCallListener", "Call Reconnected")
            trackerActivity.currentCall = call
            trackerActivity.binding.imageButtonSpeaker.visibility = View.VISIBLE
            Toast.makeText(
                trackerActivity,
                R.string.audio_link_reestablished,
                Toast.LENGTH_LONG
            ).show()
        }

        override fun onConnectFailure(call: Call, error: CallException) {
            Log.w("TrackerCallListener", "Connect failed", error)
            trackerActivity.currentCall = null
            trackerActivity.binding.imageButtonSpeaker.visibility = View.GONE
            trackerActivity.binding.imageButtonCall.visibility =
                if (trackerActivity.isAudioEnabled()) View.VISIBLE else View.GONE
        }

        /**
         * Drops the call, restores the video and call buttons according to their enabled checks,
         * hides hangup and speaker, and gives back audio focus and mode.
         */
        override fun onDisconnected(call: Call, error: CallException?) {
            Log.w("TrackerCallListener", "Call disconnected", error)
            trackerActivity.currentCall = null
            trackerActivity.binding.imageButtonVideoSide.visibility =
                if (trackerActivity.isVideoEnabled()) View.VISIBLE else View.GONE
            trackerActivity.binding.imageButtonHangup.visibility = View.GONE

            trackerActivity.binding.imageButtonSpeaker.visibility = View.GONE
            // As after a failed connect, the call button is shown again only if audio is enabled.
            trackerActivity.binding.imageButtonCall.visibility =
                if (trackerActivity.isAudioEnabled()) View.VISIBLE else View.GONE
            trackerActivity.setAudioFocus(false)
        }

    }

    /**
     * Default values give the no-argument constructor that Firebase mapping needs; unknown fields
     * in the node are ignored.
     */
    @IgnoreExtraProperties
    class UserAlert(var active: Boolean = false)

    /**
     * Missing latitude or longitude fields map to 0.0.
     */
    @IgnoreExtraProperties
    class UserAlertLocation(var latitude: Double = 0.0, var longitude: Double = 0.0)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent ?: return
        var code = intent.getStringExtra("code")
        //alert coordinates
        val latitude = intent.getStringExtra("latitude")
        val longitude = intent.getStringExtra("longitude")
        if (!latitude.isNullOrEmpty() && !longitude.isNullOrEmpty()) {
            val zoom = if (currentZoom < 16F) 16f else currentZoom
            alertCode = code
            addNewLocation(latitude.toDouble(), longitude.toDouble(), zoom)
            return
        }
        if (code.isNullOrBlank()) code = intent.data?.lastPathSegment
        if (code.isNullOrEmpty()) return
        alertCode = code
        Log.w(TAG, "alert code $alertCode")
        getAlert()
    }

    override fun onPause() {
        super.onPause()
        // Picture-in-picture is entered only when the "pip" preference is on, only on API 26 and
        // above, and not when the screen is closing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DM.getBooleanPref(this, "pip") && !isFinishing) {
            // A 9:16 portrait window; from API 31 the window also enters picture-in-picture
            // automatically.
            val aspectRatio = Rational(/* numerator = */ 9, /* denominator = */ 16)
            val builder: PictureInPictureParams.Builder = PictureInPictureParams.Builder().setAspectRatio(aspectRatio)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setAutoEnterEnabled(true)
            }
            enterPictureInPictureMode(builder.build())
        }
    }

    /**
     * Whether the screen is currently in picture-in-picture; onPictureInPictureModeChanged keeps
     * it up to date.
     */
    private var inPipMode = false

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean, newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPipMode = isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            // Hide UI elements that should not be shown in PIP mode
            binding.remoteViews.visibility = View.GONE
            binding.trackingDetails.visibility = View.GONE
            binding.sideButtons.visibility = View.GONE
        } else {
            // Restore UI elements to their original state on PIP exit.
            binding.trackingDetails.visibility = View.VISIBLE
            binding.sideButtons.visibility = View.VISIBLE
            // Remote video is shown again only while the room has remote participants.
            val remoteParticipants = videoController.room?.remoteParticipants
            if (!remoteParticipants.isNullOrEmpty()) binding.remoteViews.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val TAG = "TrackerActivity"
        private val SYDNEY = LatLng(-33.862, 151.21)
    }
}
