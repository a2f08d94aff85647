/*
 * Runs the app's main screen. It leaves for the log-in screen when nobody is logged in; otherwise
 * it inflates the views, wires every button and loads the map asynchronously. Device fixes land in
 * lastLocation, and each camera stop updates centreLocation, zoom, mapDistance and the place text.
 * reportLocation chooses between the fix and the map centre as the position for votes, tips and
 * list requests. Every info card passes through showInfoLayout, which holds one card and one
 * InfoLayoutListener at a time. SOS goes from a countdown dialog into sendSOS, and
 * updateAlertState sets the stop and call controls from the stored alert code.
 */
package com.ralrador.ralrador

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.collections.MarkerManager
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.ar.ARActivity
import com.ralrador.ralrador.databinding.ActivityMainBinding
import com.ralrador.ralrador.geoint.AdvisoriesAdapter
import com.ralrador.ralrador.geoint.Advisory
import com.ralrador.ralrador.maps.CrimeHeatmap
import com.ralrador.ralrador.maps.CsiIntegration
import com.ralrador.ralrador.maps.LocationDetails
import com.ralrador.ralrador.maps.MapAssets
import com.ralrador.ralrador.maps.OpenStreetMapPlaces
import com.ralrador.ralrador.maps.Tips
import com.ralrador.ralrador.maps.TipsAdapter
import com.ralrador.ralrador.maps.Votes
import com.ralrador.ralrador.maps.extractLocation
import com.ralrador.ralrador.maps.getCoordinatesDetails
import com.ralrador.ralrador.tools.AnimationHelper
import com.ralrador.ralrador.tools.Billing
import com.ralrador.ralrador.tools.RalraDorDevice
import com.ralrador.ralrador.tools.getStringRemoteConfig
import com.ralrador.ralrador.tools.html
import com.ralrador.ralrador.tools.isAudioEnabled
import com.ralrador.ralrador.tools.isVideoEnabled
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.showAlive
import com.ralrador.ralrador.tools.showLongToast
import com.ralrador.ralrador.tools.toObjectList
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.ConnectOptions
import com.twilio.voice.Voice
import com.what3words.javawrapper.request.Coordinates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.pow

/**
 * The main screen: the safety map and its layers, the SOS button with its countdowns, the info
 * card area (descriptions, tips, health, advisories, leaderboard) and the call controls for the
 * user's own alert. With nobody logged in it hands over to the log-in screen at once.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback, TwilioVideoController.TwilioVideoListener {

    /**
     * showInfoLayout and hideInfoLayout call the current listener with false before they replace
     * or remove its card; the speech button calls a fresh listener with true.
     */
    interface InfoLayoutListener {
        fun onInfoLayoutUpdated(isInfoLayoutShown: Boolean)
    }

    lateinit var binding: ActivityMainBinding
    /**
     * Created on first use rather than at construction, so `this` is a complete activity; the
     * apply block attaches an InvalidTokenCallback bound to this screen before the instance is
     * returned to any caller.
     */
    val server: Server by lazy { Server(this).apply { invalidTokenCallback = InvalidTokenCallback(this@MainActivity) } }
    /**
     * Read from the application on every access and never cached here, so it always returns
     * whatever device object the application currently holds.
     */
    val device: RalraDorDevice
        get() = RalraDorApplication.getInstance(this).device
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Starts true, becomes false only in onResume and true again in onPause; other classes can
     * read it but cannot set it.
     */
    var isPaused = true
        private set

    /**
     * Null until onMapReady; loadMaps and the map-type and centring handlers do nothing while it
     * is null.
     */
    var googleMap: GoogleMap? = null
    /**
     * Assigned only in onMapReady, as are csiButton and the three private layers below, so any
     * code reading them, including the layer toggles and the CSI button, needs the map to be ready
     * first.
     */
    lateinit var votesMap: Votes
    lateinit var csiButton: CsiIntegration
    private lateinit var tipsMap: Tips
    private lateinit var placesMap: OpenStreetMapPlaces
    private lateinit var crimeHeatmap: CrimeHeatmap
    /**
     * Layers in this set are skipped by loadMaps; the crime heatmap is put here in onMapReady, so
     * it starts hidden until toggled.
     */
    private val hiddenLayers = HashSet<MapAssets>()
    /**
     * The camera target as of the last camera stop, and (0, 0) before the first one;
     * updateLocationText compares against it to drop stale lookups.
     */
    var centreLocation = LatLng(0.0, 0.0)
    /**
     * Holds the zoom from the last camera stop; it starts at DEFAULT_ZOOM and feeds mapDistance,
     * the info requests and centreMapToLastLocation.
     */
    var lastZoom = DEFAULT_ZOOM
    /** Metres from the map centre to the side of the screen. */
    var mapDistance = 1000.0
    /**
     * Null until a device fix is stored here; while it is null, onMapReady skips centring and
     * sendSOS falls back to the saved background position.
     */
    var lastLocation: Location? = null
    /** Where votes and tips are reported: the own position once known, else the map centre. */
    val reportLocation: LatLng
        get() = lastLocation?.let { LatLng(it.latitude, it.longitude) } ?: centreLocation
    /**
     * locationDetails and locationText are written together by updateLocationText for the current
     * centre only, and feed the tip lists, tip sharing and the card titles.
     */
    private var locationDetails: LocationDetails? = null
    private var locationText: String? = null

    /**
     * Created in onCreate with an empty init listener, so the result of engine start-up is
     * ignored; it is shut down in onDestroy.
     */
    var tts: TextToSpeech? = null
    lateinit var videoController: TwilioVideoController
    /**
     * The latest voice-call object reported by the Call.Listener in connectToConference; callEnded
     * sets it back to null.
     */
    private var currentCall: Call? = null
    /**
     * The listener of the card now shown, or null; only one is held at a time.
     */
    private var infoLayoutListener: InfoLayoutListener? = null

    /**
     * Non-null while the SOS confirmation is open, which makes showSOSAlert return early;
     * cancelSOS and the dialog's cancel button set it back to null.
     */
    var sosAlertDialog: Dialog? = null
    /**
     * Shared by the confirmation and failure dialogs; each start overwrites the reference, so
     * cancel() reaches only the most recent timer.
     */
    var sosCountdownTimer: CountDownTimer? = null

    /**
     * Both are lazy, so neither the client nor the callback is created for a screen that leaves at
     * the log-in check.
     */
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val locationCallback by lazy { LocationUpdateCallback(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On this early exit binding, tts and videoController are never set, which is why onPause,
        // onDestroy and updateAlertState test whether binding is initialized.
        if (!DM.isLoggedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // The static reference is set before any further work, so code that reads
        // MainActivity.instance reaches this screen as soon as it is logged in.
        INSTANCE = WeakReference(this)
        Billing.updateUserId(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The init callback is empty; speech requests made before the engine finishes starting are
        // not handled here.
        tts = TextToSpeech(this) { }
        // The controller reports room connect and disconnect back through onConnected and
        // onDisconnected below.
        videoController = TwilioVideoController(this)
        videoController.setListener(this)
        setupButtons()
        // Shows the stored points at once; refreshUser replaces them with the server's value on
        // each resume.
        binding.textViewPoints.text = DM.getUserData(this).optString("points", "0")
        (supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)?.getMapAsync(this)
        // Extras are acted on once: a recreated screen gets its old intent back.
        if (savedInstanceState == null) handleIntent(intent)
    }

    /**
     * Extras sent to the already-running screen go through the same handleIntent as a first
     * launch; setIntent is not called, so getIntent() keeps the older intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // A screen that redirected to log-in is already finishing and has no binding, so the rest
        // of onResume is skipped.
        if (isFinishing) return
        isPaused = false
        // With fine location granted, updates start on every resume and stop again in onPause;
        // otherwise both fine and coarse permissions are requested under code 100.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 100)
        }
        // The alert state, beacon icon and user points are refreshed on each resume because other
        // screens or services may have changed them while this one was paused.
        updateAlertState()
        updateBluetoothDevice()
        refreshUser()
    }

    /** Refreshes the stored user (points, profile); a refused session ends in the log-in screen. */
    private fun refreshUser() {
        // The request sends no parameters; the server identifies the user from the session.
        server.submitRequest(Service.PROFILE, HttpMethodType.GET, hashMapOf<String, String>()) { json, status, _ ->
            val user = json.optJSONObject("data")
            // A non-200 status or a missing data object leaves the stored user untouched; the
            // isFinishing check stops writes after the screen is closing.
            if (status == 200 && user != null && !isFinishing) {
                DM.saveUserData(user, this)
                binding.textViewPoints.text = user.optString("points", "0")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
        // The binding check stops a screen that left at the log-in check from creating the lazy
        // client and callback just to remove them.
        if (::binding.isInitialized) fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The static reference is cleared only if it still points here, because a newer
        // MainActivity may already have replaced it.
        if (INSTANCE?.get() == this) INSTANCE = null
        // Past this point every lateinit field is assumed set, which holds only when onCreate got
        // beyond the log-in check.
        if (!::binding.isInitialized) return
        sosCountdownTimer?.cancel()
        tts?.shutdown()
        currentCall?.disconnect()
        videoController.destroy()
    }

    /**
     * Only the first result is checked, and that is fine location, the first permission in the
     * request array.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A refusal leaves location updates off; onResume asks again on the next resume.
        if (requestCode == 100 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startLocationUpdates()
    }

    private fun handleIntent(intent: Intent) {
        // The branches are tried in order and only the first match runs, so cancel_sos wins over
        // sos when both are set.
        when {
            intent.getBooleanExtra("cancel_sos", false) -> cancelSOS()
            // Shortcut, voice action or the beacon notification: the user already chose SOS.
            intent.getBooleanExtra("sos", false) -> sendSOS(null, ResumeStateListener)
            intent.getBooleanExtra("advisories", false) || intent.getBooleanExtra("natural_disaster", false) -> showAdvisories()
            intent.getBooleanExtra("health", false) -> showHealth()
            intent.getBooleanExtra("sos_call", false) -> {
                // A call intent without a code returns from handleIntent entirely, which also
                // skips the Notification extra below.
                val code = intent.getStringExtra("code") ?: return
                // The alert code is used as the room name, and the call type defaults to "audio"
                // when the extra is missing.
                fetchTwilioToken(code, ConferenceTokenHandler(intent.getStringExtra("call_type") ?: "audio", this, code))
            }
        }
        // Runs after whichever branch matched, so a notification message is shown together with
        // the action it came with.
        intent.getStringExtra("Notification")?.let { CustomDialog.showCustomDialog(this, getString(R.string.app_name), it) }
    }

    /**
     * Inside with(binding) the view names resolve to binding fields and a bare `this` is the
     * binding, so activity calls need this@MainActivity.
     */
    private fun setupButtons() = with(binding) {
        imageButtonSOS.setOnClickListener { showSOSAlert() }
        imageButtonCollapseSOS.setOnClickListener { layoutSOSSlideout.visibility = View.GONE }
        btnStopAlert.setOnClickListener { confirmCancelSOS() }
        imageButtonProfile.setOnClickListener { open(EditProfileActivity::class.java) }
        imageButtonProfileSide.setOnClickListener { open(EditProfileActivity::class.java) }
        imageButtonSettings.setOnClickListener { open(RalraDorPreferencesActivity::class.java) }
        imageButtonSettingsSide.setOnClickListener { open(RalraDorPreferencesActivity::class.java) }
        imageButtonBluetooth.setOnClickListener { open(BeaconsActivity::class.java) }
        imageButtonPhone.setOnClickListener {
            startActivity(Intent(this@MainActivity, AssistActivity::class.java)
                .putExtra("number", this@MainActivity.getStringRemoteConfig("assist_number")))
        }
        imageButtonShare.setOnClickListener {
            // Shares the place text exactly as it is currently shown, words included once they
            // have loaded.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, textViewLocation.text.toString()), null))
        }
        imageButtonSlideout.setOnClickListener { layoutTipsSlideout.visibility = View.VISIBLE }
        imageButtonCollapse.setOnClickListener { layoutTipsSlideout.visibility = View.GONE }
        // Both tip buttons read locationDetails and locationText at click time, so they follow the
        // latest settled camera position.
        imageButtonTips.setOnClickListener { showTipsForLocation(locationDetails, locationText) }
        imageButtonSuggests.setOnClickListener { showSuggestTips(locationDetails, locationText) }
        imageButtonComment.setOnClickListener { showAddTipDialog(DM.TipType.TIP) }
        imageButtonInfo.setOnClickListener {
            loadingIndicator.visibility = View.VISIBLE
            // A new main-thread coroutine scope is created for each tap, and the lookup uses the
            // centre and zoom of the last camera stop.
            MainScope().launch { loadCurrentLocationDetails(centreLocation, lastZoom) }
        }
        imageButtonLocationInfo.setOnClickListener {
            loadingIndicator.visibility = View.VISIBLE
            loadLocationSuggestions(centreLocation, this@MainActivity, lastZoom)
        }
        imageButtonSafe.setOnClickListener { voteSafe() }
        imageButtonNotSafe.setOnClickListener { showUnsafeReport() }
        imageButtonHealth.setOnClickListener { showHealth() }
        imageButtonAlerts.setOnClickListener { showAdvisories() }
        pointsLayout.setOnClickListener { showLeaderboard() }
        infoLayoutBg.setOnClickListener { hideInfoLayout() }
        imageButtonMyLocation.setOnClickListener { centreMapToLastLocation() }
        imageButtonMapType.setOnClickListener {
            // Only NORMAL switches to HYBRID; any other map type, such as satellite, goes back to
            // NORMAL.
            googleMap?.run { mapType = if (mapType == GoogleMap.MAP_TYPE_NORMAL) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_NORMAL }
        }
        imageButtonMap.setOnClickListener { pinsLayout.visibility = if (pinsLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        // These toggles reach lateinit layers, so they need onMapReady to have run.
        imagePinsVotes.setOnClickListener { toggleLayer(votesMap) }
        imagePinsTips.setOnClickListener { toggleLayer(tipsMap) }
        imagePinsShelters.setOnClickListener { toggleLayer(placesMap) }
        imageButtonIncidents.setOnClickListener { toggleLayer(crimeHeatmap) }
        imageButtonCSI.setOnClickListener { csiButton.callCsiUrl() }
        imageButtonAr.setOnClickListener { open(ARActivity::class.java) }
        imageButtonCallSide.setOnClickListener { requestCall("audio") }
        imageButtonVideoSide.setOnClickListener {
            // With no room connected the button starts a video call request; during a room it
            // turns the local camera feed on or off instead.
            if (videoController.isDisconnected()) requestCall("video") else videoController.toggleLocalVideo()
        }
        imageButtonCameraSide.setOnClickListener { videoController.toggleCamera() }
        imageButtonMapSide.setOnClickListener { videoController.hideShowCameras() }
        imageButtonHangupSide.setOnClickListener {
            // Hangs up both channels, the video room if there is one and the voice call if there
            // is one.
            videoController.room?.disconnect()
            currentCall?.disconnect()
        }
        imageButtonSpeakerSide.setOnClickListener {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Flips the shared speakerphone setting, which affects all audio routed through the
            // system, not just this screen.
            audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
        }
    }

    private fun open(screen: Class<*>) = startActivity(Intent(this, screen))

    // ---- location and map ----

    private fun startLocationUpdates() {
        // Asks for high-accuracy fixes about every 10 s, and accepts them as often as every 5 s
        // when other apps request them sooner.
        val request = LocationRequest.create().apply {
            interval = 10000L
            fastestInterval = 5000L
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        // Results are delivered on the main looper, so the callback may touch views directly.
        fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        // The marker icons are stored in the process-wide cache under these keys before any layer
        // is built.
        bitmapCache["BITMAP_TIP"] = BitmapDescriptorFactory.fromResource(R.drawable.suggest)
        bitmapCache["BITMAP_VOTE_SAFE"] = BitmapDescriptorFactory.fromResource(R.drawable.pin_safe)
        bitmapCache["BITMAP_VOTE_UNSAFE"] = BitmapDescriptorFactory.fromResource(R.drawable.pin_unsafe)
        // One MarkerManager is shared by all layers and the CSI button and set as the map's marker
        // click listener, so each click goes to the collection that owns the marker.
        val markerManager = MarkerManager(map)
        votesMap = Votes(this, markerManager)
        tipsMap = Tips(this, markerManager)
        placesMap = OpenStreetMapPlaces(this, markerManager)
        crimeHeatmap = CrimeHeatmap(this, markerManager)
        csiButton = CsiIntegration(this, markerManager)
        // Hidden before the loop below, so addTo still runs for the heatmap but loadMaps will not
        // refresh it.
        hiddenLayers.add(crimeHeatmap)
        for (layer in layers()) layer.addTo(map)
        csiButton.addTo(map)
        map.setOnMarkerClickListener(markerManager)
        // Every camera stop, whether from a user gesture or from code, runs mapStabilized.
        map.setOnCameraIdleListener { mapStabilized() }
        // When a fix arrived before the map was ready, the camera moves to it now.
        if (lastLocation != null) centreMapToLastLocation()
    }

    /**
     * The CSI button is left out on purpose of this list, so it is never refreshed, clustered or
     * toggled with the layers.
     */
    private fun layers() = listOf(votesMap, tipsMap, placesMap, crimeHeatmap)

    private fun mapStabilized() {
        val position = googleMap?.cameraPosition ?: return
        // Compared before centreLocation is overwritten; a pure zoom keeps the same target, so the
        // place text is not fetched again.
        val moved = position.target != centreLocation
        centreLocation = position.target
        lastZoom = position.zoom
        // Ground resolution of a 256-dp tile world at this zoom and latitude, times half the width.
        val metresPerDp = 156543.03392 * cos(Math.toRadians(centreLocation.latitude)) / 2.0.pow(lastZoom.toDouble())
        mapDistance = metresPerDp * resources.configuration.screenWidthDp / 2
        // All four layers are re-clustered for the new zoom, hidden ones included, before the
        // visible ones reload their data.
        for (layer in layers()) layer.clusterManager?.cluster()
        loadMaps()
        if (moved) updateLocationText(centreLocation)
    }

    /**
     * Public so the tip handlers can reload after a share; it does nothing before the map exists
     * and skips every layer in hiddenLayers.
     */
    fun loadMaps() {
        if (googleMap == null) return
        for (layer in layers()) if (layer !in hiddenLayers) layer.refresh()
    }

    private fun toggleLayer(layer: MapAssets) {
        // remove returns true only when the layer was hidden, so a single call both tests and
        // clears that state.
        if (hiddenLayers.remove(layer)) {
            layer.refresh()
        } else {
            hiddenLayers.add(layer)
            // The heatmap is cleared and its legend hidden; the marker layers instead drop their
            // cluster items and re-cluster, which takes their markers off the map.
            if (layer is CrimeHeatmap) {
                layer.clear()
                binding.mapLegends.visibility = View.GONE
            } else layer.clusterManager?.run { clearItems(); cluster() }
        }
    }

    fun centreMapToLastLocation() {
        val location = lastLocation ?: return
        // Never zooms out past DEFAULT_ZOOM but keeps a closer view: a last zoom of 12 centres at
        // 15, while 17 stays at 17.
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), maxOf(lastZoom, DEFAULT_ZOOM)))
    }

    private fun updateLocationText(centre: LatLng) {
        // The lookup may finish after the camera has moved on; the result is handled on the main
        // thread inside MainScope.
        getCoordinatesDetails(centre.latitude, centre.longitude) { details, _ ->
            val text = details?.let { extractLocation(it) }
            MainScope().launch {
                // A reply for a centre the camera has since left is dropped, so an older lookup
                // cannot overwrite newer text.
                if (centre != centreLocation) return@launch
                locationDetails = details
                locationText = text
                // The place text is shown at once without words, then shown again with words once
                // that lookup finishes.
                updateLocationTextWithWords(null, text)
                val words = withContext(Dispatchers.IO) {
                    // Any failure of the what3words lookup gives null words, so the text stays
                    // without them.
                    runCatching {
                        RalraDorApplication.getInstance(this@MainActivity).w3w
                            .convertTo3wa(Coordinates(centre.latitude, centre.longitude)).execute().words
                    }.getOrNull()
                }
                // The centre is checked a second time because the camera can move while the IO
                // lookup runs.
                if (centre == centreLocation) updateLocationTextWithWords(words, text)
            }
        }
    }

    fun hidePinsLayout() {
        binding.pinsLayout.visibility = View.GONE
    }

    // ---- info card area ----

    fun showInfoLayout(view: View, listener: InfoLayoutListener? = null) {
        // The listener of the card being replaced is told it is no longer shown before the new one
        // takes its place.
        infoLayoutListener?.onInfoLayoutUpdated(false)
        infoLayoutListener = listener
        val layout = binding.infoLayout
        // The animator listener is removed before cancel(), so the previous slide's end callback
        // cannot fire for the new card.
        layout.animate().setListener(null).cancel()
        layout.removeAllViews()
        layout.addView(view)
        layout.visibility = View.VISIBLE
        binding.infoGroup.visibility = View.VISIBLE
        // The card starts half a screen below its place and slides up over 300 ms; on a 2000 px
        // tall display it starts 1000 px down.
        layout.translationY = resources.displayMetrics.heightPixels / 2f
        layout.animate().translationY(0f).setDuration(300).setListener(InfoLayoutAnimatorListener(listener))
    }

    /**
     * Closes at once without animation and cancels any slide that is still running.
     */
    fun hideInfoLayout() {
        infoLayoutListener?.onInfoLayoutUpdated(false)
        infoLayoutListener = null
        binding.infoLayout.animate().setListener(null).cancel()
        binding.infoLayout.removeAllViews()
        binding.infoLayout.visibility = View.GONE
        binding.infoGroup.visibility = View.GONE
    }

    /** Shows a location description (or a suggestion), with speech and the tips for the place. */
    fun processLocationDetails(data: JSONObject, isSuggestion: Boolean = false) {
        val description = data.optString("description")
        // An empty or missing description closes whatever card is open and shows nothing.
        if (description.isEmpty()) {
            hideInfoLayout()
            return
        }
        val card = layoutInflater.inflate(R.layout.description_card, binding.infoLayout, false)
        card.findViewById<TextView>(R.id.textViewTitle).text =
            if (isSuggestion) getString(R.string.jeni_suggests) else data.optString("title", locationText ?: "")
        card.findViewById<TextView>(R.id.textViewDescription).html(description)
        card.findViewById<View>(R.id.imageButtonClose).setOnClickListener { hideInfoLayout() }
        card.findViewById<View>(R.id.buttonTips).setOnClickListener {
            if (isSuggestion) showSuggestTips(locationDetails, locationText) else showTipsForLocation(locationDetails, locationText)
        }
        val sound = card.findViewById<AppCompatImageButton>(R.id.imageButtonSound)
        sound.setOnClickListener {
            // Each tap builds a fresh listener whose first argument is true only when the engine
            // is not speaking now, installs it as the current listener and calls it with true.
            val listener = InfoLayoutSpeechListener(tts?.isSpeaking != true, this, description, sound)
            infoLayoutListener = listener
            listener.onInfoLayoutUpdated(true)
        }
        // The card's first listener is built with false, so replacing or hiding the card before
        // any tap still notifies a speech listener.
        showInfoLayout(card, InfoLayoutSpeechListener(false, this, description, sound))
    }

    /** A card with a title and a list, for tips, health news, advisories and the leaderboard. */
    private fun showListCard(title: Int, adapter: (View) -> RecyclerView.Adapter<*>, onAdd: (() -> Unit)? = null) {
        val card = layoutInflater.inflate(R.layout.info_list_card, binding.infoLayout, false)
        card.findViewById<TextView>(R.id.textViewTitle).setText(title)
        card.findViewById<View>(R.id.imageButtonClose).setOnClickListener { hideInfoLayout() }
        card.findViewById<View>(R.id.buttonAdd).apply {
            // The add button appears only when onAdd is given; only the tips and suggestions lists
            // pass one.
            visibility = if (onAdd == null) View.GONE else View.VISIBLE
            setOnClickListener { onAdd?.invoke() }
        }
        val list = card.findViewById<RecyclerView>(R.id.infoList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter(card)
        // List cards register no InfoLayoutListener, so hiding them notifies nobody.
        showInfoLayout(card)
    }

    /** Loads a list from the server and shows it in a list card; errors show the server's message. */
    private fun loadList(service: Service, params: HashMap<String, Any>, showLoading: Boolean = true, show: (JSONArray) -> Unit) {
        if (showLoading) binding.loadingIndicator.visibility = View.VISIBLE
        server.submitRequest(service, HttpMethodType.GET, params) { json, status, error ->
            binding.loadingIndicator.visibility = View.GONE
            val data = json.optJSONArray("data")
            // All three conditions must hold; a 200 reply without a data array counts as an error.
            if (error == null && status == 200 && data != null) {
                show(data)
            } else {
                // The message comes first from the exception, then from the server's "message"
                // field, and last from the generic unknown-error string.
                showLongToast(error?.localizedMessage ?: json.optString("message", getString(R.string.unknown_error)))
            }
        }
    }

    /**
     * A new map is built on each call, so callers can add their own keys without affecting one
     * another.
     */
    private fun positionParams(): HashMap<String, Any> =
        hashMapOf("latitude" to reportLocation.latitude, "longitude" to reportLocation.longitude)

    fun showTips(type: DM.TipType, showLoading: Boolean, country: String?, city: String?, location: String?) {
        val params = positionParams()
        // Missing place names are sent as empty strings rather than being left out.
        params["country"] = country ?: ""
        params["city"] = city ?: ""
        params["location"] = location ?: ""
        val suggestion = type == DM.TipType.SUGGESTION
        // The suggestion type chooses both the service and the card title, and the add button
        // opens the share dialog for that same type.
        loadList(if (suggestion) Service.GET_SUGGESTIONS else Service.GET_TIPS, params, showLoading) { data ->
            showListCard(if (suggestion) R.string.suggestions else R.string.tips, { TipsAdapter(data, type, this, it) }) {
                showAddTipDialog(type)
            }
        }
    }

    private fun showHealth() = loadList(Service.HEALTH, positionParams()) { data ->
        showListCard(R.string.health, { HealthAdapter(data, this, it) })
    }

    private fun showAdvisories() = loadList(Service.ADVISORIES, positionParams()) { data ->
        showListCard(R.string.advisories, { AdvisoriesAdapter(data.toObjectList().map { Advisory(it) }, this, it) })
    }

    /**
     * The leaderboard is requested without position parameters.
     */
    private fun showLeaderboard() = loadList(Service.LEADERBOARD, hashMapOf()) { data ->
        showListCard(R.string.leaderboard, { LeaderboardAdapter(data.toObjectList(), this, it) })
    }

    // ---- tips and votes ----

    /** Shares a tip, or a suggestion, for the report location; each kind has its result handler. */
    private fun showAddTipDialog(type: DM.TipType) {
        val dialog = Dialog(this, R.style.CustomDialogTheme)
        dialog.setContentView(R.layout.dialog_add_tip)
        val overlay = dialog.findViewById<View>(R.id.tip_progress_overlay)
        val title = dialog.findViewById<TextView>(R.id.dialogTitle)
        val cancel = dialog.findViewById<Button>(R.id.dialogButtonCancel)
        val share = dialog.findViewById<Button>(R.id.dialogButtonShare)
        val editText = dialog.findViewById<EditText>(R.id.editTextTip)
        val sharing = dialog.findViewById<ConstraintLayout>(R.id.clSharingLayout)
        cancel.setOnClickListener { dialog.dismiss() }
        share.setOnClickListener {
            val text = editText.text.toString().trim()
            // Blank input is ignored without any message, and the dialog stays open.
            if (text.isEmpty()) return@setOnClickListener
            AnimationHelper.animateView(overlay, View.VISIBLE, 1f, 1200)
            val params = positionParams()
            params["description"] = text
            // The enum name is lowercased, so TIP is sent as "tip".
            params["type"] = type.name.lowercase()
            // The place names let the tip count for the place's description and tip lists.
            params["country"] = locationDetails?.country ?: ""
            params["city"] = locationDetails?.city ?: ""
            params["location"] = locationText ?: ""
            // Suggestions and tips each get their own result handler, both built from the same
            // dialog views.
            server.submitRequest(Service.SHARE_TIP, HttpMethodType.POST, params,
                if (type == DM.TipType.SUGGESTION) AddSuggestionResultHandler(overlay, this, title, cancel, share, editText, sharing)
                else AddTipResultHandler(overlay, this, title, cancel, share, editText, sharing))
        }
        dialog.showAlive()
    }

    private fun voteSafe() {
        binding.loadingIndicator.visibility = View.VISIBLE
        server.submitRequest(Service.CREATE_SAFE_VOTE, HttpMethodType.POST, positionParams()) { json, status, error ->
            binding.loadingIndicator.visibility = View.GONE
            if (error == null && status == 200) {
                // savePoints ignores an empty string, so a reply without points leaves the stored
                // total unchanged.
                savePoints(json.optString("points"))
                // The thank-you dialog shows 5 points when the reply has no feedback_points field.
                CustomDialog.showSharingDialog(this, json.optInt("feedback_points", 5))
                // Only the votes layer is reloaded after a safe vote, not the other layers.
                votesMap.refresh()
            } else {
                CustomDialog.showCustomDialog(this, getString(R.string.error),
                    error?.localizedMessage ?: json.optString("message", getString(R.string.unknown_error)), "OK")
            }
        }
    }

    /** The report card lists the server's unsafe reasons; picking one sends the vote. */
    private fun showUnsafeReport() = loadList(Service.GET_UNSAFE_REASONS, hashMapOf()) { data ->
        val card = layoutInflater.inflate(R.layout.report_card, binding.infoLayout, false)
        val overlay = card.findViewById<View>(R.id.report_progress_overlay)
        val reasons = card.findViewById<android.widget.LinearLayout>(R.id.reasonsLayout)
        card.findViewById<View>(R.id.imageButtonClose).setOnClickListener { hideInfoLayout() }
        // One button is created per reason; optInt sends 0 for a reason that has no id.
        for (reason in data.toObjectList()) {
            val button = layoutInflater.inflate(R.layout.report_reason, reasons, false) as Button
            button.text = reason.optString("title")
            button.setOnClickListener {
                AnimationHelper.animateView(overlay, View.VISIBLE, 1f, 1200)
                val params = positionParams()
                params["unsafe_reason_id"] = reason.optInt("id")
                // The vote is sent as soon as a reason is tapped; the overlay then covers the card
                // until the handler responds.
                server.submitRequest(Service.CREATE_UNSAFE_VOTE, HttpMethodType.POST, params, UnsafeVoteResponseHandler(overlay, this))
            }
            reasons.addView(button)
        }
        showInfoLayout(card)
    }

    /**
     * Updates the stored user as well as the label, so the next onCreate shows the new total.
     */
    private fun savePoints(points: String) {
        if (points.isEmpty()) return
        val user = DM.getUserData(this)
        user.put("points", points)
        DM.saveUserData(user, this)
        binding.textViewPoints.text = points
    }

    // ---- SOS ----

    /** The SOS confirmation: sends when its countdown runs out, unless cancelled first. */
    fun showSOSAlert() {
        // While a confirmation is open, further taps or intents do not open a second one.
        if (sosAlertDialog != null) return
        logEvent("sos_alert")
        val dialog = sosDialog(R.string.sos_alert_activate)
        val text = dialog.findViewById<TextView>(R.id.sosCountdownText)
        val overlay = dialog.findViewById<View>(R.id.sos_progress_overlay)
        dialog.findViewById<View>(R.id.btnSendSOS).setOnClickListener {
            // The countdown is cancelled before sending, so it cannot fire a second send.
            sosCountdownTimer?.cancel()
            sendSOS(overlay, SosAlertSendCallback(this, dialog))
        }
        dialog.findViewById<View>(R.id.btnCancelSOS).setOnClickListener {
            sosCountdownTimer?.cancel()
            // Cancelling resets the beacon device and clears sosAlertDialog, so the next tap opens
            // a new confirmation.
            device.writeReset(SosAlertIntNoop)
            dialog.dismiss()
            sosAlertDialog = null
        }
        sosAlertDialog = dialog
        dialog.showAlive()
        // An IntRef lets the countdown object change the value it shares with this dialog; it
        // starts at 10.
        val count = Ref.IntRef()
        count.element = 10
        sosCountdownTimer = SosAlertCountdown(this, count, text, overlay, dialog).start()
    }

    /** After a failed send: a 20 s countdown to the next try, repeated by [RepeatSosCallback]. */
    fun showSOSFailure() {
        // This dialog is not stored in sosAlertDialog, so cancelSOS does not dismiss it and
        // showSOSAlert's guard does not see it.
        val dialog = sosDialog(R.string.sos_alert_error)
        val text = dialog.findViewById<TextView>(R.id.sosCountdownText)
        val overlay = dialog.findViewById<View>(R.id.sos_progress_overlay)
        val count = Ref.IntRef()
        count.element = 20
        // Starts at 0 and is shared by the countdown and the repeat callback, so both see the same
        // count.
        val sosSentCounter = Ref.IntRef()
        dialog.findViewById<View>(R.id.btnSendSOS).setOnClickListener {
            sosCountdownTimer?.cancel()
            repeatSOS(overlay, dialog, sosSentCounter, count, text)
        }
        dialog.findViewById<View>(R.id.btnCancelSOS).setOnClickListener {
            sosCountdownTimer?.cancel()
            device.writeReset(SosFailureIntNoop)
            dialog.dismiss()
        }
        dialog.showAlive()
        sosCountdownTimer = SosFailureCountdown(this, count, text, overlay, dialog, sosSentCounter).start()
    }

    private fun sosDialog(title: Int): Dialog {
        val dialog = Dialog(this, R.style.CustomDialogTheme)
        dialog.setContentView(R.layout.dialog_sos)
        // Not cancelable, so the back key and outside taps do nothing; only the dialog's own
        // buttons close it.
        dialog.setCancelable(false)
        dialog.findViewById<TextView>(R.id.dialogTitle).setText(title)
        return dialog
    }

    fun showSOSSuccess() {
        // Shows the stop button and the call controls before the toast appears.
        updateAlertState()
        Toast.makeText(this, R.string.sos_alert_activated, Toast.LENGTH_LONG).show()
    }

    /** Sends the alert from the own position (or the last background fix) and reports the result. */
    fun sendSOS(progressOverlay: View?, success: (Boolean) -> Unit) {
        // Each coordinate falls back separately to the saved background position when there is no
        // live fix.
        val lat = lastLocation?.latitude ?: DM.getDoublePref(this, "last_pos_lat")
        val lng = lastLocation?.longitude ?: DM.getDoublePref(this, "last_pos_lng")
        // A position of exactly (0, 0) counts as unknown, as on a fresh install with no fix yet;
        // the callback then gets false straight away and nothing is sent.
        if (lat == 0.0 && lng == 0.0) {
            Toast.makeText(this, R.string.waiting_location, Toast.LENGTH_LONG).show()
            success(false)
            return
        }
        logEvent("sos_send")
        progressOverlay?.let { AnimationHelper.animateView(it, View.VISIBLE, 1f, 1200) }
        // Coordinates are sent as strings, and the overlay is passed to the callback along with
        // the result handler.
        val params = hashMapOf("latitude" to lat.toString(), "longitude" to lng.toString())
        server.submitRequest(Service.SEND_SOS, HttpMethodType.POST, params, SendSosCallback(progressOverlay, this, success))
    }

    fun repeatSOS(progressOverlay: View?, dialog: Dialog, sosSentCounter: Ref.IntRef, count: Ref.IntRef, sosCountdownText: TextView) {
        // Sends again through the same sendSOS path, but its result goes to a RepeatSosCallback
        // that shares the dialog's counters.
        sendSOS(progressOverlay, RepeatSosCallback(dialog, this, sosSentCounter, count, sosCountdownText, progressOverlay))
    }

    fun startSOSAlertService(alertCode: String, doCall: Boolean) {
        val intent = Intent(this, SOSAlertService::class.java).putExtra("code", alertCode).putExtra("call", doCall)
        // Android O and later need startForegroundService for a service started this way; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
        updateAlertState()
    }

    /** With the fingerprint setting on, ending an alert needs the owner's fingerprint. */
    private fun confirmCancelSOS() {
        // With the fingerprint setting off, the alert ends at once.
        if (!DM.getBooleanPref(this, "fingerprint")) {
            cancelSOS()
            return
        }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            // Only a successful match cancels; a failed match, an error or the negative button
            // leaves the alert running.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = cancelSOS()
        })
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.cancel_alert))
            .setDescription(getString(R.string.cancel_alert_fingerprint))
            .setNegativeButtonText(getString(android.R.string.cancel))
            .build())
    }

    private fun cancelSOS() {
        logEvent("sos_cancel")
        sosCountdownTimer?.cancel()
        sosAlertDialog?.dismiss()
        sosAlertDialog = null
        // The service is told to stop through its STOP extra, and the device reset runs after that
        // request is sent.
        startService(Intent(this, SOSAlertService::class.java).putExtra(SOSAlertService.STOP, true))
        device.writeReset(SosAlertIntNoop)
    }

    /** Shows the stop button and the call controls while an alert of this user runs. */
    fun updateAlertState() {
        if (!::binding.isInitialized) return
        // A null or empty stored alert code counts as no active alert.
        val active = !DM.getAlertCode(this).isNullOrEmpty()
        binding.btnStopAlert.visibility = if (active) View.VISIBLE else View.GONE
        binding.layoutSideMenu.visibility = if (active) View.VISIBLE else View.GONE
        // Each call button also needs its feature enabled, so with an alert active either button
        // may still be hidden.
        binding.imageButtonCallSide.visibility = if (active && isAudioEnabled()) View.VISIBLE else View.GONE
        binding.imageButtonVideoSide.visibility = if (active && isVideoEnabled()) View.VISIBLE else View.GONE
    }

    // ---- beacon ----

    fun reportDevice(message: String): Int = RalraDorApplication.getInstance(this).reportDevice(message)

    fun updateBluetoothDevice() {
        // The icon is dimmed to half opacity while no beacon is connected.
        if (::binding.isInitialized) binding.imageButtonBluetooth.alpha = if (device.isConnected()) 1f else 0.5f
    }

    fun showDevicePopup(context: Context, lowBattery: Boolean) {
        // The message differs between a low beacon battery and a beacon that is not connected.
        val message = if (lowBattery) R.string.sos_companion_low_battery_message else R.string.beacon_not_connected
        // Takes its own context, so the dialog can be shown over another screen while the text
        // comes from this activity's resources.
        CustomDialog.showCustomDialog(context, getString(R.string.notification_device_title), getString(message))
    }

    // ---- calls for the own alert ----

    private fun fetchTwilioToken(room: String, session: (String) -> Unit) {
        // The room is the alert code; a reply without a token never calls session, and nothing is
        // shown to the user.
        val params = hashMapOf<String, Any>("id" to DM.getUserID(this), "room" to room)
        server.submitRequest(Service.TWILIO_TOKEN, HttpMethodType.GET, params) { response, _, _ ->
            val token = response.optString("token")
            if (token.isNotEmpty()) session(token)
        }
    }

    private fun requestCall(type: String) {
        // Without a stored alert code nothing is sent.
        val code = DM.getAlertCode(this) ?: return
        // The call request and the token fetch are sent back to back with no ordering between
        // their replies.
        server.submitRequest(Service.USER_CALL_REQUEST, HttpMethodType.POST, hashMapOf("type" to type, "alert" to code), CallRequestCallback)
        fetchTwilioToken(code, ConferenceTokenHandler(type, this, code))
    }

    fun connectToConference(jwt: String) {
        val code = DM.getAlertCode(this) ?: return
        // Any earlier voice call is hung up before a new one starts.
        currentCall?.disconnect()
        val options = ConnectOptions.Builder(jwt).params(hashMapOf("alert" to code)).build()
        Toast.makeText(this, R.string.connecting_audio_link, Toast.LENGTH_LONG).show()
        Voice.connect(this, options, object : Call.Listener {
            // currentCall follows the newest call object through ringing, connecting and
            // reconnecting, so hang-up always reaches the live call.
            override fun onRinging(call: Call) { currentCall = call }
            override fun onConnected(call: Call) {
                currentCall = call
                binding.imageButtonHangupSide.visibility = View.VISIBLE
                Toast.makeText(this@MainActivity, R.string.audio_link_established, Toast.LENGTH_LONG).show()
            }
            override fun onReconnecting(call: Call, callException: CallException) { currentCall = call }
            override fun onReconnected(call: Call) { currentCall = call }
            // A failed connect and a normal disconnect both reset the call state through
            // callEnded.
            override fun onConnectFailure(call: Call, error: CallException) { callEnded() }
            override fun onDisconnected(call: Call, error: CallException?) { callEnded() }
        })
    }

    private fun callEnded() {
        currentCall = null
        binding.imageButtonHangupSide.visibility = View.GONE
    }

    /**
     * Called when the video room connects; it shows the side controls for hang-up, camera
     * switching and the map view.
     */
    override fun onConnected() {
        binding.sideButtons.visibility = View.VISIBLE
        binding.imageButtonHangupSide.visibility = View.VISIBLE
        binding.imageButtonCameraSide.visibility = View.VISIBLE
        binding.imageButtonMapSide.visibility = View.VISIBLE
    }

    override fun onDisconnected() {
        // The hang-up button stays visible while a voice call still runs after the video room has
        // closed.
        binding.imageButtonHangupSide.visibility = if (currentCall == null) View.GONE else View.VISIBLE
        binding.imageButtonCameraSide.visibility = View.GONE
        binding.imageButtonMapSide.visibility = View.GONE
    }

    /** The server refused the session: forget it and log in again. */
    fun handleInvalidToken(isInvalid: Boolean) {
        // A false flag or a screen that is already closing does nothing.
        if (!isInvalid || isFinishing) return
        Log.w(TAG, "Invalid session token, logging out")
        // The stored user is replaced with an empty object, and background location updates are
        // stopped.
        DM.saveUserData(JSONObject(), this)
        RalraDorApplication.getInstance(this).removeBgLocationUpdates()
        // The flags clear the whole task, so the back key cannot return to this screen after
        // logging out.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Used as the starting zoom and as the minimum zoom when centring on the device.
         */
        private const val DEFAULT_ZOOM = 15f

        /** The live main screen, if any; [instance] and the Java getInstance() read it. */
        var INSTANCE: WeakReference<MainActivity>? = null

        @JvmStatic
        val instance: MainActivity?
            get() = INSTANCE?.get()

        /** Location descriptions by place, language and daytime, kept for the process's life. */
        val descriptions = HashMap<String, JSONObject>()

        /**
         * Filled in onMapReady and shared across the whole process; a null value stands for an
         * icon that could not be made.
         */
        val bitmapCache = HashMap<String, BitmapDescriptor?>()

        fun addTipProcessResults(
            tipProgressOverlay: View, activity: MainActivity, dialogTitle: TextView, dialogButtonCancel: Button,
            dialogButtonShare: Button, editTextTip: EditText, clSharingLayout: ConstraintLayout,
            result: JSONObject, status: Int, exception: Exception?
        ) {
            // The progress overlay fades out first, whatever the result.
            AnimationHelper.animateView(tipProgressOverlay, View.GONE, 0f, 500)
            if (exception == null && status == 200) {
                activity.savePoints(result.optString("points"))
                // On success the dialog shows the server's message, or the default text, and swaps
                // the input for the sharing options, with Cancel relabelled OK.
                dialogTitle.text = result.optString("message", activity.getString(R.string.tip_shared))
                editTextTip.visibility = View.GONE
                dialogButtonShare.visibility = View.GONE
                clSharingLayout.visibility = View.VISIBLE
                dialogButtonCancel.setText(android.R.string.ok)
                // Visible layers reload, so a new tip can appear on the map.
                activity.loadMaps()
            } else {
                // On failure an error dialog opens and the input stays as it was, so the user can
                // try again.
                CustomDialog.showCustomDialog(activity, activity.getString(R.string.error),
                    exception?.localizedMessage ?: result.optString("message", activity.getString(R.string.unknown_error)), "OK")
            }
        }
    }
}
