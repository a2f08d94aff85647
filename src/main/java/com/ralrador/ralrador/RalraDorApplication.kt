/*
 * Ties the app's startup to a Bluetooth companion device, shake gestures, remote config,
 * background location, launcher shortcuts and an SOS alert service. Device callbacks and long
 * shakes both end in handleSOS. handleSOS either hands the alert to a visible MainActivity or
 * calls sendSOS, which posts the last saved position. A successful post stores the alert code and
 * starts SOSAlertService. The alert code saved through DM is shared state: onCreate and the shake
 * listener read it to decide between resuming, starting or stopping an alert.
 * setupBgLocationUpdates must run before requestBgLocationUpdates or removeBgLocationUpdates,
 * because they use the lateinit fields it assigns.
 */
package com.ralrador.ralrador

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.github.nisrulz.sensey.Sensey
import com.github.nisrulz.sensey.ShakeDetector
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.instabug.library.Instabug
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.ui.onboarding.WelcomeMessage
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.DevicePreferences
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Server
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.maps.LocationTracker
import com.ralrador.ralrador.tools.BackgroundLocationUpdateReceiver
import com.ralrador.ralrador.tools.Billing
import com.ralrador.ralrador.tools.Notifications
import com.ralrador.ralrador.tools.RalraDorDevice
import com.ralrador.ralrador.tools.RalraDorDeviceService
import com.ralrador.ralrador.tools.addBackgroundNotification
import com.ralrador.ralrador.tools.getHasLocationBgPermission
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.logException
import com.ralrador.ralrador.tools.vibrate
import com.ralrador.ralrador.tools.audio.RalraDorAudioDevice
import com.twilio.voice.Voice
import com.what3words.androidwrapper.What3WordsV3

import java.lang.ref.SoftReference

class RalraDorApplication : Application() {

    /**
     * Created on first access, which happens in onCreate when it is handed to
     * Voice.setAudioDevice.
     */
    private val audioDevice by lazy {
        RalraDorAudioDevice(this)
    }
    /**
     * Assigned and wired to its callbacks in onCreate. Any handler that reads it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var device: RalraDorDevice
    /**
     * Stays null until onCreate assigns it. While it is null, the get*RemoteConfig helpers return
     * their fallbacks.
     */
    var remoteConfig: FirebaseRemoteConfig? = null
    val crashlytics: FirebaseCrashlytics by lazy {
        FirebaseCrashlytics.getInstance()
    }
    val analytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(this)
    }
    private val dm: DevicePreferences by lazy {
        DevicePreferences(this)
    }

    val locationTracker: LocationTracker by lazy {
        LocationTracker(this)
    }
    val w3w: What3WordsV3 by lazy {
        // The key is read once, on first access, and kept for the rest of the process. The !!
        // holds only because the fallback passed in is non-null.
        What3WordsV3(this.getStringRemoteConfig("w3w_key", "YOUR_W3W_API_KEY")!!, this)
    }
    private val server: Server by lazy {
        Server(this)
    }
    /**
     * This field and the next two are assigned only by setupBgLocationUpdates.
     * requestBgLocationUpdates and removeBgLocationUpdates read them.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var bgPendingIntent: PendingIntent

    companion object {
        private var contextSoftReference: SoftReference<Context>? = null
        /**
         * Stores a soft reference to the application context and reads it back right away. The
         * cast throws ClassCastException if the application context is not a RalraDorApplication.
         */
        fun getInstance(context: Context): RalraDorApplication {
            contextSoftReference = SoftReference(context.applicationContext)
            return contextSoftReference!!.get() as RalraDorApplication
        }
    }

    /**
     * Pushes a dynamic shortcut that opens MainActivity with the cancel_sos extra. Its capability
     * binding uses the same custom SOS intent as addSosShortcut, but with the "stop" action value.
     * Any failure is logged, so onCreate goes on.
     */
    private fun addCancelSosShortcut() {
        val intentCancelAlert = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("cancel_sos", true)
        }
        try {
            val shortcutCancel = ShortcutInfoCompat.Builder(this, "cancel_sos_shortcut")
                .setShortLabel(getString(R.string.cancel_alert))
                .setLongLabel(getString(R.string.cancel_alert))
                .addCapabilityBinding("custom.actions.intent.SOS", "action", listOf("stop"))
                .setIcon(
                    IconCompat.createWithResource(
                        this,
                        R.drawable.ic_sos_24
                    )
                )
                .setIntent(intentCancelAlert)
                .build()
            ShortcutManagerCompat.pushDynamicShortcut(this, shortcutCancel)
        } catch (ex: Exception) {
            logException(ex)
        }
    }

    /**
     * The counterpart of addCancelSosShortcut: it opens MainActivity with the sos extra and binds
     * the "start" action value.
     */
    private fun addSosShortcut() {
        val intentSendAlert = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("sos", true)
        }
        try {
            val shortcutSos = ShortcutInfoCompat.Builder(this, "sos_shortcut")
                .setShortLabel(getString(R.string.sos_alert_activate))
                .setLongLabel(getString(R.string.sos_alert_activate))
                .addCapabilityBinding("custom.actions.intent.SOS", "action", listOf("start"))
                .setIcon(IconCompat.createWithResource(this, R.drawable.ic_sos_24))
                .setIntent(intentSendAlert)
                .build()
            ShortcutManagerCompat.pushDynamicShortcut(this, shortcutSos)
        } catch (ex: Exception) {
            logException(ex)
        }
    }

    /**
     * Used only when no MainActivity instance exists. Request code 777 keeps this PendingIntent
     * apart from the 778 and 779 ones in this class. Notification id 1 makes each new low-battery
     * warning replace the previous one.
     */
    private fun createLowBatteryNotification() {
        val mainPIntent = PendingIntent.getActivity(
            this,
            777,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, "ralrador.sos.service")
            .setContentTitle(getText(R.string.notification_device_title))
            .setContentText(getText(R.string.sos_companion_low_battery_message))
            .setColor(
                ContextCompat.getColor(
                    this,
                    R.color.ralrador
                )
            ).setSmallIcon(R.drawable.ic_ralrador_notification)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(mainPIntent)
            .build()
        val notificationManager =
            this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.notify(1, notification)
    }

    /**
     * Shows an in-app popup when an activity instance is registered, and otherwise falls back to a
     * system notification.
     */
    private fun deviceBatteryLow() {
        val main = MainActivity.instance
        if (main != null) {
            Log.w("MainActivity", "Main activity detected, showing low battery alert popup")
            main.showDevicePopup(main, true)
        } else {
            createLowBatteryNotification()
        }
    }

    /**
     * Button code 2 raises an SOS and code 1 vibrates and resets the device. Any other value is
     * only logged: for example, 3 logs "SOS button 3 pressed".
     */
    private fun deviceButtonPressed(button: Int) {
        when (button) {
            2 -> {
                Log.w("MainActivity", "SOS from device! ")
                handleSOS()
            }

            1 -> {
                Log.w("MainActivity", "bind device")
                vibrate(400L)
                // Whatever value the reset callback returns is logged through reportDevice.
                this.device.writeReset {
                    reportDevice("reported error $it")
                }

            }

            else -> {
                reportDevice("SOS button $button pressed")
            }
        }
    }

    /**
     * On Connected, it records the first connection and saves the device address, using an empty
     * string when none is available. Scanning stops only when no MainActivity instance exists. On
     * any other status, it vibrates only on a Connected-to-Idle transition as recorded by the
     * service, and resumes scanning once a device has ever been connected. In both cases the
     * activity, if present, refreshes its Bluetooth view.
     */
    private fun deviceStatusChanged(status: RalraDorDevice.Status) {
        if (status == RalraDorDevice.Status.Connected) {
            // mark first connection (if happened)
            if (!DM.hasDeviceBeenConnected(this)) {
                DM.markFirstConnectionAsDone(this)
            }
            // save last device connected
            dm.lastBeaconAddress = device.getConnectedDeviceAddress() ?: ""
            if (MainActivity.instance == null) {
                device.setModeScan(false)
            }
            if (RalraDorDeviceService.lastConnectedDevice != null) {
                notifyConnected()
            }
        } else {
            if (status == RalraDorDevice.Status.Idle && RalraDorDeviceService.lastStatus == RalraDorDevice.Status.Connected) {
                notifyDisconnected()
            }
            if (dm.hasDeviceBeenConnected) {
                device.setModeScan(true)
            }
        }
        MainActivity.instance?.run {
            updateBluetoothDevice()
        }
    }

    private fun notifyConnected() {
        vibrate(300L)
    }

    private fun notifyDisconnected() {
        vibrate(300L)
    }

    /**
     * Returns the value of Log.i, which is the number of bytes written, so callers can pass it
     * straight through as a callback result.
     */
    fun reportDevice(message: String): Int {
        return Log.i("MainActivity", message)
    }

    /**
     * Asks for updates every 600000 ms (10 minutes), but accepts them as often as every 60000 ms
     * (1 minute), at balanced power accuracy. Nothing is requested here; requestBgLocationUpdates
     * does that.
     */
    private fun setupBgLocationUpdates() {
        locationRequest = LocationRequest.create().apply {
            interval = 600000L
            fastestInterval = 60000L
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Create PendingIntent to call when receiving location updates
        val intent = Intent(
            this,
            BackgroundLocationUpdateReceiver::class.java
        )
        intent.action = "com.ralrador.ACTION_PROCESS_UPDATES"
        // Updates are delivered as broadcasts to BackgroundLocationUpdateReceiver under request
        // code 779. FLAG_MUTABLE lets the location provider add the result extras to this intent.
        bgPendingIntent = PendingIntent.getBroadcast(
            this,
            779,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    /**
     * Passes the alert code and the call flag to SOSAlertService. From Android O on it must be
     * started as a foreground service. Start failures are only logged.
     */
    private fun startSOSAlertService(code: String, call: Boolean = false) {
        try {
            val serviceIntent = Intent(this, SOSAlertService::class.java)
            serviceIntent.putExtra("code", code)
            serviceIntent.putExtra("call", call)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(serviceIntent)
            } else {
                this.startService(serviceIntent)
            }
        } catch (ex: Exception) {
            Log.w("RalraDorApplication", "Error starting service", ex)
        }
    }

    private fun stopSOSAlertService() {
        try {
            val serviceIntent = Intent(this, SOSAlertService::class.java)
            // The stop request is sent as a plain start carrying a "stop" extra to the already
            // running service.
            serviceIntent.putExtra("stop", true)
            this.startService(serviceIntent)
        } catch (ex: Exception) {
            Log.w("RalraDorApplication", "Error starting service", ex)
        }
    }

    /**
     * fetch(0) skips the 4200-second minimum interval set in onCreate. New values are activated
     * only when the fetch succeeds. Does nothing while remoteConfig is null.
     */
    fun fetchRemoteConfig() {
        try {
            val task = remoteConfig?.fetch(0)
            task?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("RalraDorApplication", "Fetched remote config success")
                    remoteConfig?.activate()
                } else {
                    Log.w("RalraDorApplication", "Fetched remote config", task.exception)
                }
            }
        } catch (e: Exception) {
            logException(e)
            Log.e("RalraDorApplication", "Fetch remote config error", e)
        }
    }

    fun getBooleanRemoteConfig(key: String, default: Boolean): Boolean {
        // The default is used only while remoteConfig is null.
        return remoteConfig?.getBoolean(key) ?: default
    }

    fun getLongRemoteConfig(key: String): Long {
        // Returns 0 while remoteConfig is null.
        return remoteConfig?.getLong(key) ?: 0
    }

    fun getStringRemoteConfig(key: String, default: String? = null): String? {
        // The value starts as the default and is replaced by whatever getString returns. In
        // practice the default survives only while remoteConfig is null.
        var value = default
        remoteConfig?.getString(key)?.apply {
            value = this
        }
        return value
    }

    /**
     * Vibrates for 800 ms. If MainActivity is on screen (not paused and not finishing), it shows
     * the in-app SOS alert. In every other case the alert is sent directly through sendSOS.
     */
    fun handleSOS() {
        vibrate(800L)
        val main = MainActivity.instance
        if (main != null && (!main.isPaused) && !main.isFinishing) {
            Log.w("MainActivity", "Main activity detected, showing alert message ")
            main.showSOSAlert()
        } else {
            sendSOS()
        }
    }

    /**
     * Order matters here. The device callbacks are wired before anything can report, and remote
     * config is fetched asynchronously. Background location is set up before it is requested, and
     * any stored alert is resumed last.
     */
    override fun onCreate() {
        super.onCreate()

        Log.w("RalraDorApplication", "RalraDor Application created")

        device = RalraDorDevice(this)
        device.onReport = { reportDevice(it) }
        device.onButtonPressed = { deviceButtonPressed(it) }
        device.onStatusChanged = { deviceStatusChanged(it) }
        device.onBatteryLow = { deviceBatteryLow() }
        Voice.setAudioDevice(audioDevice)
        Sensey.getInstance().init(this)
        // The listener times a shake from its first detection to its stop. Only shakes lasting at
        // least 3000 ms count, and only when the sos_shake preference is on. With no stored alert
        // code, a qualifying shake starts an SOS; with a stored code, it stops the running alert.
        Sensey.getInstance().startShakeDetection(
            20.0F,
            500,
            object : ShakeDetector.ShakeListener {
                // A value of 0 means no shake is being timed. The first detection records the
                // time, and later detections leave it unchanged.
                private var start : Long = 0
                override fun onShakeDetected() {
                    if(start <= 0) {
                        Log.w("RalraDorApplication", "Shake detected")
                        start = System.currentTimeMillis()
                    }
                }

                override fun onShakeStopped() {
                    Log.w("RalraDorApplication", "Shake stop")
                    val shakeStart = start
                    // Cleared before any check, so the next shake always starts a fresh timing.
                    start = 0
                    if (shakeStart <= 0) {
                        Log.w("RalraDorApplication", "Shake not detected?")
                        return
                    }
                    val elapsed = System.currentTimeMillis() - shakeStart
                    // Example: first detection at 10000 ms and stop at 12500 ms gives an elapsed
                    // time of 2500, which is below 3000, so the shake is ignored.
                    if (elapsed < 3000) {
                        // shake did not last enough time
                        Log.w("RalraDorApplication", "Shake ignored, not enough time")
                        return
                    }
                    // check setting enabled
                    if (!DM.getBooleanPref(applicationContext, "sos_shake", false)) {
                        Log.w("RalraDorApplication", "Shake detected but setting is not on")
                        return
                    }
                    if (DM.getAlertCode(applicationContext) == null)
                    {
                        analytics.logEvent("shake_start")
                        handleSOS()
                    }
                    else {
                        analytics.logEvent("shake_stop")
                        this@RalraDorApplication.vibrate(500L)
                        stopSOSAlertService()
                    }
                }
            })
        // setup instabug

        Instabug.setWelcomeMessageState(WelcomeMessage.State.DISABLED)
        // With InstabugInvocationEvent.NONE, no gesture opens the Instabug reporter.
        Instabug.Builder(this, getString(R.string.instabug_key))
            .setInvocationEvents(
                InstabugInvocationEvent.NONE,
            )
            .build()

        // setup remote config
        remoteConfig = FirebaseRemoteConfig.getInstance()
        // The 4200-second minimum applies only to fetches that do not pass their own interval.
        // Both fetches in this class pass 0.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(4200)
            .build()
        // Runs once the settings are applied. Only a successful fetch activates values,
        // initialises Billing and subscribes to the REMOTE_CONFIG topic when an FCM token is
        // stored. The defaults from R.xml.rc are also set only inside this success listener, after
        // activation.
        remoteConfig?.setConfigSettingsAsync(configSettings)?.addOnCompleteListener {
            remoteConfig?.fetch(0)?.addOnSuccessListener {
                this.remoteConfig?.activate()
                Billing.init(this)
                val token = DM.getFcmToken(this)
                if (token != null) {
                    FirebaseMessaging.getInstance().subscribeToTopic("REMOTE_CONFIG")
                }
                this.remoteConfig?.setDefaultsAsync(R.xml.rc)
            }
        }

        // setup notifications
        Notifications.init(this)

        // setup background location
        setupBgLocationUpdates()
        // Must follow setupBgLocationUpdates, which assigns the lateinit fields this call uses.
        requestBgLocationUpdates()

        // shortcuts
        addSosShortcut()
        addCancelSosShortcut()

        // resume alert (if any)
        val code = DM.getAlertCode(this)
        if (!code.isNullOrEmpty()) {
            // Restarts the alert service for an alert that was still stored when the process
            // started.
            startSOSAlertService(code)
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    fun removeBgLocationUpdates() {
        Log.w("RalraDorApplication", "removing background location updates")
        // If setupBgLocationUpdates has not run, the lateinit access throws, and the catch below
        // logs it. Without the fine-location permission, nothing is removed.
        try {
            // Remove location updates for the background pending intent.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                fusedLocationClient.removeLocationUpdates(bgPendingIntent)
            }
        } catch (ex: Exception) {
            Log.w("RalraDorApplication", "Error removing location updates", ex)
        }
    }

    /**
     * Requests location updates.
     */
    fun requestBgLocationUpdates() {

        // Updates are requested only for a logged-in user. The background_location_updates
        // preference must also be on; it counts as on when never set.
        if (!DM.isLoggedIn(this)) {
            Log.w("RalraDorApplication", "User is not logged in, background updates cancelled")
            return
        }
        if (!DM.getBooleanPref(this,"background_location_updates",true)) {
            Log.w("RalraDorApplication", "Background location updates disabled")
            return
        }
        Log.w("RalraDorApplication", "requesting background location updates")
        try {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {

                // Missing background permission only adds a notification. Updates are still
                // requested with just the fine-location permission.
                if (!getHasLocationBgPermission()) {
                    addBackgroundNotification()
                }

                fusedLocationClient.requestLocationUpdates(
                    locationRequest, bgPendingIntent
                )
            }
        } catch (ex: Exception) {
            Log.w("RalraDorApplication", "Error requesting location updates", ex)
        }
    }

    fun sendSOS() {
        val lat = DM.getDoublePref(this, "last_pos_lat")
        val lng = DM.getDoublePref(this, "last_pos_lng")
        // A coordinate of exactly 0.0 is treated as "no position yet". For example, lat 51.5 with
        // lng 0.0 shows the waiting toast and sends nothing.
        if (lat == 0.0 || lng == 0.0) {
            Toast.makeText(this, R.string.waiting_location, Toast.LENGTH_LONG).show()
        } else {
            // Both coordinates are sent as decimal strings in the POST fields.
            val fields: HashMap<String, String> = hashMapOf(
                "latitude" to lat.toString(),
                "longitude" to lng.toString()
            )
            server.submitRequest(
                Service.SEND_SOS,
                HttpMethodType.POST,
                fields
            ) { json, code, error ->

                if (error != null || code != 200) {
                    this.device.writeError { reportDevice("reported error $it") }
                    Toast.makeText(this, R.string.sos_alert_error, Toast.LENGTH_LONG).show()
                } else {

                    val returnCode = json.optString("alert_code", "")
                    val call = json.optBoolean("call", false)
                    // The alert code is saved and the service started only when the response holds
                    // a non-empty alert_code. The device success signal and the toast follow even
                    // without one.
                    if (returnCode.isNotEmpty()) {
                        DM.saveAlertCode(this, returnCode)
                        startSOSAlertService(returnCode, call)
                    }
                    this.device.writeSuccess { reportDevice("reported success $it") }

                    Toast.makeText(this, R.string.sos_alert_activated, Toast.LENGTH_LONG).show()
                }

            }
        }
    }

    /**
     * The notification flag is true once a device has ever been connected, or when called from a
     * service. With the flag set on Android O or later, the service starts immediately, in the
     * foreground only when isService is true. Otherwise an alarm starts it about 100 ms later. For
     * example, with no device ever connected and isService false, the alarm path is taken on any
     * SDK.
     */
    fun startDeviceScan(action: String, isService: Boolean) {
        val serviceIntent = Intent(this, RalraDorDeviceService::class.java)
        serviceIntent.action = action
        val notification = dm.hasDeviceBeenConnected || isService
        serviceIntent.putExtra("notification", notification)
        if (notification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.w("RalraDorApplication", "starting ralrador device foreground service with intent $serviceIntent")
            try {
                if (isService) {
                    this.startForegroundService(serviceIntent)
                } else {
                    this.startService(serviceIntent)
                }
            } catch (ex: Exception) {
                Log.e("RalraDorApplication", "Error starting service", ex)
                logException(ex)
            }
        } else {
            Log.w("RalraDorApplication", "starting ralrador device service with intent $serviceIntent")
            val alarmService = this.getSystemService(ALARM_SERVICE) as AlarmManager
            // Request code 778 is shared with startDeviceService. With FLAG_UPDATE_CURRENT, a
            // matching pending intent keeps its identity but gets the new extras.
            val pendingService = PendingIntent.getService(
                this,
                778,
                serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmService.set(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100,
                pendingService
            )
        }
    }

    /**
     * Always schedules through AlarmManager. A triggerAtMillis of 0 or less means about 100 ms
     * from now; any other value is taken as an absolute wall-clock time. The PendingIntent is
     * returned so the caller can cancel the alarm later.
     */
    fun startDeviceService(action: String?, triggerAtMillis: Long): PendingIntent {
        val serviceIntent = Intent(this, RalraDorDeviceService::class.java)
        if (action != null) {
            serviceIntent.action = action
        }
        val alarmService = this.getSystemService(ALARM_SERVICE) as AlarmManager
        val pendingService = PendingIntent.getService(
            this,
            778,
            serviceIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmService.set(
            AlarmManager.RTC_WAKEUP,
            if (triggerAtMillis <= 0) System.currentTimeMillis() + 100 else triggerAtMillis,
            pendingService
        )
        return pendingService
    }
}
