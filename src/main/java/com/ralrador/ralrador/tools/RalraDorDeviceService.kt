/*
 * Runs as an Android service that scans for BLE devices whose advertised names match a fixed list,
 * connects to one over GATT, and relays button presses, battery readings and status changes to
 * RalraDorDevice on the main thread. setModeScan turns scanning on or off, and scanUpdated applies
 * that to the LE scanner. When a scan result is accepted, connectDevice builds a Gatt callback
 * object and turns scanning off. Gatt drives connection, service discovery and notification setup,
 * and fills the shared feedbackCharacteristic and batteryCharacteristic fields that the read and
 * write methods use; one pending completion per kind is held in nextRead, nextWrite and
 * nextBattery. onStartCommand switches modes by action string, and each battery check re-arms a
 * five-minute alarm that delivers the battery action again until stopConnected cancels it. The
 * companion object exposes the running instance and works out the overall status from its Gatt or
 * its scan mode.
 */
package com.ralrador.ralrador.tools

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.analytics.FirebaseAnalytics
import com.ralrador.ralrador.MainActivity
import com.ralrador.ralrador.R
import com.ralrador.ralrador.RalraDorApplication
import com.ralrador.ralrador.api.DevicePreferences

import java.util.UUID


class RalraDorDeviceService : Service() {
    /**
     * Listener calls are posted through this main-looper handler, so RalraDorDevice sees them on
     * the main thread even though GATT and scan callbacks arrive on background threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared instance is needed because stopScan identifies the scan to stop by the callback
     * object that was passed to startScan.
     */
    private val bleScanCallback by lazy { ScanSink() }
    private val dm by lazy { DevicePreferences(this) }
    /**
     * A single PendingIntent with request code 0 and the battery action is reused. Cancelling and
     * setting this same object keeps at most one battery alarm pending.
     */
    private val batteryIntent: PendingIntent by lazy {
        val intent = Intent(applicationContext, RalraDorDeviceService::class.java)
        intent.action = "com.ralrador.ralrador.action.battery"

        PendingIntent.getService(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE
        )
    }
    /**
     logs a line and forwards it to the RalraDorDevice listeners
     */
    private fun report(msg: String) {
        Log.i("RalraDorDevice", msg)
        handler.post {
            RalraDorDevice.report(msg)
        }
    }

    private val analytics by lazy { FirebaseAnalytics.getInstance(applicationContext) }

    /**
     * This is the last reading forwarded to listeners, and it is used to tell new readings from
     * repeats. disconnect and stopConnected reset it to null, so the next low reading plays the
     * sound again.
     */
    private var lastBatteryDetails: RalraDorDevice.BatteryCondition? = null
    /**
     * Each call creates its own MediaPlayer and releases it when playback completes.
     * MediaPlayer.create returns null when the resource cannot be prepared, and then nothing
     * plays.
     */
    private fun playSound(soundResource: Int) {
        MediaPlayer.create(this, soundResource)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
    }

    /**
     raises the onFailedScan if it fails to scan
     */
    private fun raiseOnScanFailed(errorCode: Int) {
        handler.post {
            RalraDorDevice.raiseOnScanFailed(errorCode)
        }
    }

    /**
     reports a newly found device to the listeners
     */
    private fun raiseOnNewDevice(device: BluetoothDevice) {
        handler.post {
            RalraDorDevice.raiseOnNewDevice(device)
            checkNotification()
        }
    }

    /**
     Detects low battery and plays a sound
     */
    private fun raiseOnBatteryCondition(data: RalraDorDevice.BatteryCondition) {
        handler.post {
            // A reading whose charging flag, low flag and level all match the previous one is a
            // repeat. It is still stored and forwarded, but it skips the sound and the
            // notification rebuild. Example: last level 50 not charging, new level 50 not
            // charging, so the early return is taken; a new level of 49 goes on.
            if (lastBatteryDetails != null &&
                lastBatteryDetails?.isCharging() == data.isCharging() &&
                lastBatteryDetails?.isLow() == data.isLow() &&
                lastBatteryDetails?.level == data.level
            ) {
                lastBatteryDetails = data
                RalraDorDevice.batteryUpdated(data)
                return@post
            }
            // The sound plays only on the change into low battery: on the first reading ever if it
            // is low, or when the previous reading was not low. Two low readings in a row play it
            // once.
            if (data.isLow() && (lastBatteryDetails == null || lastBatteryDetails?.isLow() == false)) {
                playSound(R.raw.lowbattery)
            }
            // Calling startForeground again rebuilds the notification, so its text follows the
            // current connection state.
            addNotification()
            lastBatteryDetails = data
            RalraDorDevice.batteryUpdated(data)
        }
    }

    /**
     reports a status change with sound, toast, vibration and analytics
     */
    private fun raiseOnStatusChanged() {
        handler.post {
            // The derived companion status is compared with lastStatus, so the sound, toast,
            // vibration and analytics run once per real change, however often this is posted.
            // checkNotification runs every time.
            if (lastStatus != status) {
                if ((status == RalraDorDevice.Status.Connected)) {
                    playSound(R.raw.connected)
                    Toast.makeText(
                        this,
                        R.string.notification_device_message_connected,
                        Toast.LENGTH_LONG
                    ).show()
                    vibrate(100)
                }
                // The disconnect feedback fires only when the state falls from Connected back to
                // Connecting, which is what Gatt.status reports once connected is cleared while
                // the Gatt object remains.
                if (status == RalraDorDevice.Status.Connecting && (lastStatus == RalraDorDevice.Status.Connected)) {
                    Toast.makeText(
                        this,
                        R.string.notification_device_message_disconnected,
                        Toast.LENGTH_LONG
                    ).show()
                    playSound(R.raw.disconnected)
                    vibrate(200)
                }

                // An analytics LEVEL_START event is logged on every change, with level_name set to
                // lastStatus, which at this point still holds the previous status.
                val params = Bundle()
                params.putString("level_name", lastStatus.toString())
                analytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params)
                RalraDorDevice.raiseOnStatusChanged(status)
                // Idle means that no Gatt exists and scanning is off, so scanning restarts. The
                // status event that scanUpdated posts runs only after lastStatus is stored below,
                // so it is seen as a new change to Scanning and does not loop.
                if (status == RalraDorDevice.Status.Idle) {
                    setModeScan(true)
                }
                lastStatus = status
            }
            checkNotification()
        }
    }

    /**
     GATT callback for the selected device
     */
    private inner class Gatt(private val device: BluetoothDevice) : BluetoothGattCallback() {
        /**
         * The BluetoothGatt reported with STATE_CONNECTED. It is changed only through setConnected
         * and stays null while the stack is still trying to connect.
         */
        var connected: BluetoothGatt? = null
            private set
        /**
         * This handle comes from connectGatt and is kept so that close can release it even before
         * any connection has come up.
         */
        private var client: BluetoothGatt? = null

        init {
            // On Android 12 and later, connectGatt throws SecurityException without the connect
            // permission. client then stays null, no callbacks follow, and status stays Connecting
            // because connected is never set.
            try {
                // autoConnect is true, so the stack keeps retrying the connection in the
                // background instead of failing after a timeout, until the client is closed.
                client = device.connectGatt(applicationContext, true, this)
            } catch (err: SecurityException) {
                Log.e("RalraDorDeviceService", "Gatt init error", err)
            }
        }

        /**
         Disconnect from GATT
         */
        fun disconnect() {
            // Without BLUETOOTH_CONNECT on Android 12 and later, this returns before touching the
            // link, so state and status stay as they were.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                    this@RalraDorDeviceService,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // The steps run in order: drop the link, close the client so autoConnect stops
            // retrying, then clear connected. setConnected can then see the change from connected
            // to null and pass the reconnect or stop action.
            connected?.disconnect()
            close()
            setConnected(null)
            raiseOnStatusChanged()
        }

        /**
         Closes the client, so a dropped Gatt no longer reconnects
         */
        fun close() {
            client?.close()
        }

        /**
         status if you are connected to the gatt
         */
        val status: RalraDorDevice.Status
            get() {
                // Example: connected is null, so the result is Connecting. connected is set but
                // discovery has not yet stored the feedback characteristic, so it is Discovering.
                // Both are set, so it is Connected. feedbackCharacteristic is a field of the
                // service and is shared by every Gatt.
                return if (connected == null) {
                    RalraDorDevice.Status.Connecting
                } else
                    if (feedbackCharacteristic == null) {
                        RalraDorDevice.Status.Discovering
                    } else {
                        RalraDorDevice.Status.Connected
                    }
            }

        /**
         handles button presses and battery notifications
         */
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Key presses are checked first, and the return below keeps them from also being
            // handled as battery data.
            if (characteristic.uuid == BleKeyCharacteristicId) {
                // Only the first byte is used; values 1 and 2 get their own analytics events
                // before the byte is passed to RalraDorDevice.buttonPressed.
                val button = characteristic.value[0]

                // Only byte 0 of the value is used. Bytes are signed, so a raw 0xFF arrives as -1,
                // which falls into the empty branch.
                when (button.toInt()) {
                    1 -> analytics.logEvent("beacon_button", null)
                    2 -> analytics.logEvent("beacon_sos", null)
                    else -> {}
                }

                // When buttonPressed returns true, the app is brought forward on the main thread.
                // The first attempt uses no flags; the retry adds FLAG_ACTIVITY_NEW_TASK, which
                // Android requires when an activity is started from a non-activity context.
                if (RalraDorDevice.buttonPressed(button.toInt())) {
                    // open app
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    handler.post {
                        try {
                            startActivity(intent)
                        } catch (err: Exception) {
                            // try again with flag new task
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            try {
                                startActivity(intent)
                            } catch (err: Exception) {
                                // give up
                            }
                        }
                    }
                }
                return
            }
            if (characteristic.uuid == BleBatteryCharacteristicId) {
                // The notified characteristic is stored so that later readBattery calls can
                // request it again, and its value is parsed right away.
                batteryCharacteristic = characteristic
                val battery = readBattery(batteryCharacteristic)
                raiseOnBatteryCondition(battery)
            }
        }

        /**
         runs the pending read callback for the characteristic that was read
         */
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Completions are run only on success. On a failed status nothing is invoked and the
            // pending callbacks stay stored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("RalraDorDeviceService", "Characteristic read")
                // Characteristics are compared with the objects stored during discovery, and the
                // matching pending callback is cleared after it runs, so it runs at most once.
                if (characteristic == feedbackCharacteristic) {
                    nextRead?.invoke(feedbackValue)
                    nextRead = null
                }
                if (characteristic == batteryCharacteristic) {
                    nextBattery?.invoke()
                    nextBattery = null
                }
            }
            super.onCharacteristicRead(gatt, characteristic, status)
        }

        /**
         * A successful write to the feedback characteristic completes nextWrite with byte 2 of the
         * cached value, which setFeedbackValue had set to the data just written.
         */
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic == feedbackCharacteristic) {
                    nextWrite?.invoke(feedbackValue)
                    nextWrite = null
                }
            }
            super.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // On Android 12 and later without BLUETOOTH_SCAN, the whole state change is dropped.
            // connected is not updated and no status event is raised.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                    this@RalraDorDeviceService,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    report("Connected to Gatt ${device.name} ${device.address}")
                    // Discovery is started before connected is set, so status moves through
                    // Discovering until onServicesDiscovered stores the feedback characteristic.
                    gatt.discoverServices()
                    setConnected(gatt)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i(
                        "RalraDorDeviceService",
                        "Disconnected from Gatt ${device.name} ${device.address}"
                    )
                    gatt.discoverServices()
                    setConnected(null)
                    // Clearing both characteristics puts status back to Connecting, and later
                    // reads and writes take their fallback paths until discovery runs again.
                    feedbackCharacteristic = null
                    batteryCharacteristic = null
                }
            }
            // A status event is raised for every state change, including states this when does not
            // handle.
            raiseOnStatusChanged()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                    this@RalraDorDeviceService,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // connectDevice replaces the service's gatt, and an older Gatt can still deliver
            // discovery results. Those results are ignored, so they cannot overwrite the shared
            // characteristics.
            if (this@RalraDorDeviceService.gatt != this) {
                return
            }
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    // Leftover descriptors from an earlier discovery are dropped here, so the
                    // first enableNotification below finds the queue empty and starts its write at
                    // once.
                    pendingDescriptors.clear()
                    gatt.services.forEach {
                        // In the private service, the key characteristic gets notifications and
                        // the feedback characteristic is stored, which moves status to Connected.
                        if (it.uuid == BlePrivateServiceId) {
                            report("service found")
                            deviceService = it
                            it.characteristics.forEach {
                                if (it.uuid == BleKeyCharacteristicId) {
                                    enableNotification(gatt, it)
                                } else if (it.uuid == BleFeedbackCharacteristicId) {
                                    feedbackCharacteristic = it
                                } else {
                                    Log.w("RalraDorDeviceService", "unknown ${it.uuid}")
                                }

                            }
                        } else if (it.uuid == BleProfileServiceId) {
                            // The service at this id is the one that is logged as the battery
                            // service. Its battery characteristic is stored and also gets
                            // notifications.
                            report("battery service found")
                            it.characteristics.forEach {
                                if (it.uuid == BleBatteryCharacteristicId) {
                                    batteryCharacteristic = it
                                    enableNotification(gatt, it)
                                } else {
                                    Log.w("RalraDorDeviceService", "unknown ${it.uuid}")
                                }

                            }
                        } else {
                            Log.w("RalraDorDeviceService", "unknown service ${it.uuid}")
                        }
                    }
                    // This is raised after every characteristic has been handled, so listeners see
                    // the final Discovering or Connected status.
                    raiseOnStatusChanged()
                }
                // On GATT_FAILURE the old handle is closed and a new autoConnect connection is
                // opened with this same callback object. Other non-success statuses fall through
                // with no action.
                BluetoothGatt.GATT_FAILURE -> {
                    //disconnect
                    setConnected(null)
                    gatt.close()
                    //reconnect
                    client = device.connectGatt(applicationContext, true, this)
                    raiseOnStatusChanged()
                }
            }
        }

        /**
         * Notifications are turned on locally and in the characteristic's configuration descriptor on
         * the device. GATT takes one write at a time, so each descriptor waits for the one before it.
         */
        private val pendingDescriptors = ArrayList<BluetoothGattDescriptor>()

        /**
         * setCharacteristicNotification only turns on local delivery; the device sends
         * notifications only after the descriptor is written. Example: key then battery. The key
         * descriptor makes the queue size 1 and is written now. The battery descriptor makes it
         * size 2 and waits. A characteristic without the descriptor only gets the local flag.
         */
        private fun enableNotification(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            gatt.setCharacteristicNotification(characteristic, true)
            characteristic.getDescriptor(BleClientConfigDescriptorId)?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                pendingDescriptors.add(it)
                if (pendingDescriptors.size == 1) gatt.writeDescriptor(it)
            }
        }

        /**
         * The finished descriptor is removed whatever the status is, so a failed write still lets
         * the next queued descriptor go out.
         */
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            pendingDescriptors.remove(descriptor)
            pendingDescriptors.firstOrNull()?.let { gatt.writeDescriptor(it) }
        }

        /**
         * Only changes between null and non-null pass an action to the application. null to
         * connected passes the start action. Connected to null passes the reconnect action if a
         * device has been connected before, and the stop action otherwise. Setting the same state
         * again does nothing.
         */
        fun setConnected(gatt: BluetoothGatt?) {
            val application = RalraDorApplication.getInstance(applicationContext)
            val oldConnected = connected
            connected = gatt
            if (oldConnected == null && gatt != null) {
                application.startDeviceScan("com.ralrador.ralrador.action.start", true)
            }
            if (oldConnected != null && gatt == null) {
                if (dm.hasDeviceBeenConnected) {
                    application.startDeviceScan("com.ralrador.ralrador.action.reconnect", true)
                } else {
                    application.startDeviceScan("com.ralrador.ralrador.action.stop", true)
                }
            }
        }
    }

    private var deviceService: BluetoothGattService? = null
    /**
     characteristic used to write feedback to the device
     */
    private var feedbackCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * This is byte index 2 of the cached value, or 0 when there is no characteristic, no value, or
     * fewer than 3 bytes. Example: [0x21, 0x20, 5, ...] gives 5; a signed byte 0xFF gives -1.
     */
    private val feedbackValue: Int
        get() {
            return feedbackCharacteristic?.value?.let {
                if (it.size > 2) {
                    it[2].toInt()
                } else {
                    0
                }
            } ?: 0
        }
    /**
     battery level characteristic of the device
     */
    private var batteryCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * These are single pending completions. Each is cleared once it runs, and a new request first
     * completes any older one with -1.
     */
    private var nextRead: ((Int) -> Unit)? = null
    private var nextWrite: ((Int) -> Unit)? = null
    private var nextBattery: (() -> Unit)? = null
    private var gatt: Gatt? = null
    /**
     * This is the wanted scan state. Only setModeScan changes it, and scanUpdated applies it to
     * the scanner.
     */
    private var modeScan = false
    /**
     scan callback collecting RalraDor devices
     */
    private inner class ScanSink() : ScanCallback() {
        /**
         * Time in milliseconds when the current scan started, set by scanUpdated. It limits one
         * scan to about 45 seconds.
         */
        private var start: Long = 0
        /**
         * The list is cleared and scan mode turned off before the new retry is stored. scanUpdated
         * cancels the previous rescanPendingIntent, so the retry set up 30 seconds ahead is not
         * cancelled at once.
         */
        override fun onScanFailed(errorCode: Int) {
            devicesFound.clear()
            Log.w("RalraDorDeviceService", "failed ${errorCode}")
            setModeScan(false)
            rescanPendingIntent = RalraDorApplication.getInstance(this@RalraDorDeviceService)
                .startDeviceService(
                    "com.ralrador.ralrador.action.scan",
                    System.currentTimeMillis() + 1000 * 30
                )
            raiseOnScanFailed(errorCode)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                    this@RalraDorDeviceService, Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // Results that arrive after scan mode has been turned off are ignored.
            if (!getModeScan()) {
                Log.i("RalraDorDeviceService", "scan mode already deactivated...")
                return
            }
            // Example: start is 1000000 ms and a result comes at 1046000 ms; 1046000 - 45000 =
            // 1001000 > start, so scanning sleeps. The check runs only when a result arrives, and
            // the current result is still handled after it.
            if (System.currentTimeMillis() - 1000 * 45 > start) {
                Log.i("RalraDorDeviceService", "scan mode sleeping...")
                setModeScan(false)
                if (dm.hasDeviceBeenConnected && !isConnected) {
                    rescanPendingIntent = RalraDorApplication
                        .getInstance(this@RalraDorDeviceService)
                        .startDeviceService("com.ralrador.ralrador.action.scan", System.currentTimeMillis() + 1000 * 30)
                }
            }
            // Default ScanSettings deliver CALLBACK_TYPE_ALL_MATCHES, so every result goes through
            // this branch.
            when (callbackType) {
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES -> {
                    val bleDevice: BluetoothDevice = result.device!!
                    if (isRalraDor(bleDevice)) {
                        // The add has no duplicate check, so a device that advertises repeatedly
                        // is added once per result until the list is cleared.
                        devicesFound.add(bleDevice)
                        report("found device ${bleDevice.name} @ ${bleDevice.address}")
                        // Once a device has been connected, results are used only to reconnect
                        // automatically. Before that, each match is offered to listeners as a new
                        // device.
                        if (dm.hasDeviceBeenConnected) {
                            val addr = dm.lastBeaconAddress
                            // A blank stored address means any RalraDor device is accepted.
                            // Otherwise only the remembered beacon is reconnected, and other
                            // devices are ignored.
                            if (addr.isBlank() || addr == bleDevice.address) {
                                connectDevice(bleDevice)
                                raiseOnStatusChanged()
                                return
                            }
                            return
                        }
                        raiseOnNewDevice(bleDevice)
                    }
                }
            }
        }

        fun setStart(start: Long) {
            this.start = start
        }
    }

    /**
     turns BLE scanning on or off
     */
    private fun setModeScan(enabled: Boolean) {
        // Nothing happens when the state is unchanged, when there is no adapter, or when the
        // permission is missing on Android 12 and later. In those cases modeScan keeps its old
        // value.
        if (modeScan != enabled && hasBluetooth) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_SCAN
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
            }
            modeScan = enabled
            Log.i("RalraDorDeviceService", "scanning now $modeScan")
            scanUpdated()
        }
    }

    /**
     starts or stops the BLE scan to match modeScan
     */
    private fun scanUpdated() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // This is true whenever a Gatt object exists. Status then comes from that Gatt and does
        // not change with scanning, so no event is raised.
        val wasConnected = gatt != null
        if (modeScan) {
            // scanner is null when there is no adapter or Bluetooth is off, and then no scan
            // starts.
            scanner?.apply {
                devicesFound.clear()
                //timestamp
                bleScanCallback.setStart(System.currentTimeMillis())
                // No filters are passed, so every advertisement reaches onScanResult, and
                // isRalraDor filters by name there.
                startScan(null, ScanSettings.Builder().build(), bleScanCallback)
            }
        } else {
            // Turning scanning off also cancels any pending rescan alarm, so a later alarm does
            // not turn scanning back on.
            rescanPendingIntent?.apply {
                val am = getSystemService(ALARM_SERVICE) as AlarmManager
                am.cancel(this)
            }
            scanner?.stopScan(bleScanCallback)
        }
        if (!wasConnected) {
            raiseOnStatusChanged()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.i("RalraDorDeviceService", "RalraDor Device Service Created")
        // Registering the instance lets the companion status, isConnected and
        // connectedDeviceAddress read this service's state.
        current = this
    }

    override fun onDestroy() {
        Log.i("RalraDorDeviceService", "RalraDor Device Service Destroyed")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Stopping the scan and closing the client keeps callbacks from reaching a destroyed
        // service.
        scanner?.stopScan(bleScanCallback)
        gatt?.close()
        if (current == this) {
            current = null
        }
        super.onDestroy()
    }

    private var rescanPendingIntent: PendingIntent? = null

    /**
     * Lets other code hand over a rescan alarm, so that scanUpdated cancels it when scanning is
     * turned off.
     */
    fun setRescanPendingIntent(rescanPendingIntent: PendingIntent?) {
        this.rescanPendingIntent = rescanPendingIntent
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("RalraDorDeviceService", "RalraDor Device Service command $intent")
        try {
            // Actions are matched exactly, and unknown actions are ignored.
            intent?.action?.also { action ->
                Log.i("RalraDorDeviceService", "onStartCommand $action")
                when (action) {
                    "com.ralrador.ralrador.action.scan" -> setModeScan(true)
                    "com.ralrador.ralrador.action.stop.scan" -> setModeScan(false)
                    "com.ralrador.ralrador.action.battery" -> handleBatteryAction()
                    "com.ralrador.ralrador.action.disconnect" -> disconnect()
                    "com.ralrador.ralrador.action.reconnect" -> reconnect()
                    "com.ralrador.ralrador.action.start" -> startConnected()
                    "com.ralrador.ralrador.action.stop" -> stopConnected()
                    "com.ralrador.ralrador.action.notification" -> addNotification()
                }
            }
            // A null intent, as on a sticky restart, falls back to hasDeviceBeenConnected. An
            // intent without the extra gives false.
            val enable = intent?.getBooleanExtra("notification", false) ?: dm.hasDeviceBeenConnected
            if (enable) {
                addNotification()
            }
        } catch (err: Throwable) {
            Log.e("RalraDorDeviceService", "device service command error", err)
            logException(err)
        }
        checkNotification()
        return START_STICKY
    }

    /**
     * Reads the battery now, schedules the next check, and refreshes the foreground notification.
     */
    private fun handleBatteryAction() {
        readAndScheduleBatteryCheck()
        addNotification()
    }

    /**
     * While scanning, this does nothing. Otherwise it drops the current link, starts scanning and
     * refreshes the notification.
     */
    private fun reconnect() {
        if (status == RalraDorDevice.Status.Scanning) {
            return
        }
        disconnect()
        setModeScan(true)
        startForeground(103, createNotification())
        raiseOnStatusChanged()
    }

    private fun checkNotification() {

    }

    /**
     * Cancels the battery alarm chain and clears the stored reading, so the next connection starts
     * its battery history again.
     */
    private fun stopConnected() {
        cancelBatteryCheck()
        startForeground(103, createNotification())
        lastBatteryDetails = null
        notifying = false
    }

    private fun cancelBatteryCheck() {
        Log.w("RalraDorDeviceService", "Cancel battery check")
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        am.cancel(batteryIntent)
    }

    /**
     * The foreground notification is posted first, then the battery is read and the next check is
     * scheduled.
     */
    private fun startConnected() {
        startForeground(103, createNotification())

        readAndScheduleBatteryCheck()
        notifying = true
    }

    /**
     * Android 12 and later use the default vibrator from VibratorManager; older versions use the
     * deprecated Vibrator service.
     */
    private fun vibrate(milliseconds: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
                .vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            @Suppress("DEPRECATION")
            vibrator.vibrate(milliseconds)
        }
    }

    /**
     * The text is chosen when the notification is built. Callers therefore rebuild it through
     * startForeground after each connection change.
     */
    private fun createNotification(): Notification {
        val intent = Intent(applicationContext, MainActivity::class.java)
        val pending = PendingIntent.getActivity(
            applicationContext, 888888,
            intent, PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(applicationContext, "WanderSaveDeviceChannel")
            .setContentTitle(getText(R.string.notification_device_title))
            .setContentText(
                if (hasConnectedGatt) {
                    getText(R.string.notification_device_message_connected)
                } else {
                    getText(R.string.notification_device_message_connecting)
                }
            )
            .setColor(resources.getColor(R.color.ralrador))
            .setSmallIcon(R.drawable.ic_ralrador_notification)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pending)
            .also {
                // The SOS intent uses its own request code, 888889, because extras do not count in
                // PendingIntent matching. With the same request code it would collide with the
                // content intent.
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.putExtra("sos", true)
                val sosIntent = PendingIntent.getActivity(
                    applicationContext, 888889, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                it.addAction(NotificationCompat.Action(0, "SOS", sosIntent))
            }
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.beacon_black
                )
            )
        return builder.build()
    }

    /**
     * This becomes true as soon as STATE_CONNECTED is handled, before discovery finishes.
     */
    private val hasConnectedGatt get() = (gatt?.connected != null)

    /**
     * Each call reuses notification id 103, so the existing foreground notification is replaced,
     * not added.
     */
    private fun addNotification() {
        startForeground(103, createNotification())
        notifying = true
    }

    /**
     * The alarm uses AlarmManager.RTC, which does not wake the device, and fires five minutes
     * later (1000 * 60 * 5 = 300000 ms). When it fires, the battery action runs this method again,
     * which keeps the chain going.
     */
    private fun readAndScheduleBatteryCheck() {
        Log.w("RalraDorDeviceService", "Scheduling battery check")
        readBattery()

        val alarmService: AlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmService.cancel(batteryIntent)
        alarmService.set(
            AlarmManager.RTC,
            System.currentTimeMillis() + 1000 * 60 * 5,
            batteryIntent
        )
    }

    /**
     * Byte 0 is the level and byte 1 the status code. Example: [80, 1] gives level 80, Charging. A
     * null value or one shorter than 2 bytes gives level 0, Unknown.
     */
    private fun readBattery(characteristic: BluetoothGattCharacteristic?): RalraDorDevice.BatteryCondition {
        var battery: RalraDorDevice.BatteryCondition? = null
        characteristic?.value?.also { data ->
            if (data.size > 1) {
                battery = data[0].let { batteryLevel ->
                    data[1].let { batteryStatus ->
                        val status = when (batteryStatus.toInt()) {
                            0 -> RalraDorDevice.BatteryStatus.NotCharging
                            1 -> RalraDorDevice.BatteryStatus.Charging
                            2 -> RalraDorDevice.BatteryStatus.Charged
                            3 -> RalraDorDevice.BatteryStatus.LowBattery
                            else -> RalraDorDevice.BatteryStatus.Unknown
                        }
                        Log.i("RalraDorDeviceService", "battery level $batteryLevel $status")
                        RalraDorDevice.BatteryCondition(batteryLevel.toInt(), status)
                    }

                }
            }
        }
        return battery ?: RalraDorDevice.BatteryCondition(0, RalraDorDevice.BatteryStatus.Unknown)
    }

    /**
     connects to the given device, dropping any previous GATT connection
     */
    fun connectDevice(device: BluetoothDevice) {
        // Gatt.status never returns Idle, so any existing Gatt is always disconnected here. When
        // gatt is null, the safe call makes this a no-op.
        if (gatt?.status != RalraDorDevice.Status.Idle) {
            gatt?.disconnect()
        }
        report("connect")
        // The new Gatt starts connecting from its init block.
        gatt = Gatt(device)
        lastConnectedDevice = device
        // gatt is already set at this point, so scanUpdated raises no status event; the explicit
        // call below does it.
        setModeScan(false)
        raiseOnStatusChanged()
    }

    /**
     disconnects the current GATT and refreshes the notification
     */
    fun disconnect() {
        // The battery history is cleared before the link is dropped, so a later connection's first
        // low reading plays the sound.
        lastBatteryDetails = null
        gatt?.disconnect()
        startForeground(103, createNotification())
        raiseOnStatusChanged()
    }

    /**
     * If no feedback characteristic is known, finished gets -1 at once. If the characteristic is
     * known but there is no connection, no write is sent, and finished waits until the next call
     * completes it with -1.
     */
    fun writeFeedback(data: Int, finished: (Int) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        nextWrite?.invoke(-1)
        nextWrite = null
        feedbackCharacteristic?.also { characteristic ->
            nextWrite = finished
            setFeedbackValue(data)
            gatt?.connected?.writeCharacteristic(characteristic)
        } ?: finished(-1)
    }

    /**
     * Builds the feedback payload. The cached value is reused, or a 20-byte array when none is
     * cached; the cached value must be at least 20 bytes long for the index-19 write.
     */
    private fun setFeedbackValue(data: Int) {
        var value = feedbackCharacteristic?.value ?: ByteArray(20)
        value[0] = 0x21.toByte()
        value[1] = 0x20.toByte()
        // Only the low 8 bits of data are kept. Example: 300 is 0x12C, so 0x2C, which is 44, is
        // stored.
        value[2] = data.toByte()
        value[19] = 0xFE.toByte()

        feedbackCharacteristic?.also {
            it.value = value
        }
    }

    /**
     * On completion, onCharacteristicRead runs nextBattery, which parses the updated value. With
     * no battery characteristic, finished gets a default BatteryCondition at once. With a
     * characteristic but no connection, finished is never called.
     */
    fun readBattery(finished: (RalraDorDevice.BatteryCondition) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        nextRead?.invoke(-1)
        nextRead = null
        batteryCharacteristic?.let { characteristic ->
            gatt?.connected?.also {
                nextBattery = {
                    finished(readBattery(this.batteryCharacteristic))
                }
                it.readCharacteristic(characteristic)
            }
        } ?: finished(RalraDorDevice.BatteryCondition())
    }

    /**
     * Same flow as the callback variant, but the result goes through raiseOnBatteryCondition. A
     * missing characteristic raises a default condition.
     */
    fun readBattery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        nextRead?.invoke(-1)
        nextRead = null
        batteryCharacteristic?.let { characteristic ->
            gatt?.connected?.also {
                nextBattery = {
                    raiseOnBatteryCondition(readBattery(batteryCharacteristic))
                }
                it.readCharacteristic(characteristic)
            }
        } ?: raiseOnBatteryCondition(RalraDorDevice.BatteryCondition())
    }

    /**
     * Splits the parsed condition into its level and status for callers that want them separately.
     */
    fun readBattery(finished: (Int, RalraDorDevice.BatteryStatus) -> Unit) {
        readBattery { battery ->
            finished(battery.level, battery.status)
        }
    }

    fun getModeScan(): Boolean = modeScan

    /**
     returns true if the device name is one of deviceNames
     */
    private fun isRalraDor(device: BluetoothDevice): Boolean {
        // Reading the name can throw SecurityException on Android 12 and later without permission,
        // and such a device counts as no match.
        return try {
            deviceNames.contains(device.name)
        } catch (err: SecurityException) {
            false
        }
    }

    companion object {
        /**
         * Discovery and notifications are matched against these ids. If the feedback id does not
         * match, feedbackCharacteristic is never stored and status stays Discovering.
         */
        private val BlePrivateServiceId: UUID =
            UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb")
        private val BleProfileServiceId: UUID =
            UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        private val BleKeyCharacteristicId: UUID =
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val BleFeedbackCharacteristicId: UUID =
            UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb")
        private val BleBatteryCharacteristicId: UUID =
            UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        private val BleClientConfigDescriptorId: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * isRalraDor compares these names exactly and case-sensitively; a device with no name
         * never matches.
         */
        private val deviceNames = listOf("SP-001", "BEACON", "Ralrador", "RalraDor")


        /**
         * This list is cleared when a scan starts and when a scan fails, and it is filled from
         * scan results.
         */
        val devicesFound = ArrayList<BluetoothDevice>()

        /**
         * Set in onCreate. It is only cleared in onDestroy when this is still the current instance
         * and, from Android 12 on, BLUETOOTH_SCAN is granted, because the method returns early before
         * that point.
         */
        var current: RalraDorDeviceService? = null
            private set
        /**
         * Set by connectDevice each time a connection attempt begins.
         */
        var lastConnectedDevice: BluetoothDevice? = null
            private set
        /**
         * This is the status last announced to listeners, and raiseOnStatusChanged compares
         * against it to find changes.
         */
        var lastStatus: RalraDorDevice.Status = RalraDorDevice.Status.Idle
            private set

        /**
         * Set true by startConnected and addNotification, and false by stopConnected.
         */
        private var notifying = false

        // true when the device has a Bluetooth adapter
        val hasBluetooth get() = adapter != null

        /**
         current status of the device service
         */
        val status: RalraDorDevice.Status
            get() {
                // With no running instance the result is Idle. When a Gatt exists, its status
                // wins, so Scanning or Idle is reported only while no Gatt exists. Any exception
                // also gives Idle.
                return try {
                    current?.gatt?.status ?: if (current?.getModeScan() ?: false) {
                        RalraDorDevice.Status.Scanning
                    } else {
                        RalraDorDevice.Status.Idle
                    }
                } catch (e: Exception) {
                    RalraDorDevice.Status.Idle
                }
            }

        val isConnected get() = status == RalraDorDevice.Status.Connected

        /**
         what's the address of the currently connected device
         */
        val connectedDeviceAddress: String
            get() {
                // An empty string means there is no instance or no connected GATT.
                return current?.gatt?.connected?.device?.address ?: ""
            }

        private val adapter: BluetoothAdapter?
            get() {
                // getDefaultAdapter returns null on devices without Bluetooth, and hasBluetooth
                // and scanner rely on that.
                return BluetoothAdapter.getDefaultAdapter()
            }
        private val scanner: BluetoothLeScanner?
            get() {
                return adapter?.bluetoothLeScanner
            }

        // null when there is no adapter
        val isBluetoothEnabled get() = adapter?.isEnabled
    }
}
