package com.ralrador.ralrador.tools

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Looper
import com.ralrador.ralrador.R
import com.ralrador.ralrador.RalraDorApplication
import com.ralrador.ralrador.SOSAlertService
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.DM2
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RalraDorDeviceServiceTest {
    private val app = RuntimeEnvironment.getApplication() as RalraDorApplication
    private val beacon = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
    private val key = characteristic("ffe1")
    private val feedback = characteristic("ffe2")
    private val battery = characteristic("2a19")
    private var controller: ServiceController<RalraDorDeviceService>? = null
    private val service get() = controller!!.get()
    private val gatt: BluetoothGatt get() = shadowOf(beacon).bluetoothGatts.last()

    private fun characteristic(id: String) = BluetoothGattCharacteristic(uuid(id),
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)

    private fun uuid(id: String) = UUID.fromString("0000$id-0000-1000-8000-00805f9b34fb")

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        shadowOf(beacon).setName("RalraDor")
    }

    @After
    fun tearDown() {
        controller?.destroy()
        app.device.dispose()
    }

    /** Plays Android's part: fires the alarms due now and hands each start the app asked for to the service. */
    private fun pump(): List<Intent> {
        shadowOf(Looper.getMainLooper()).idle()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.filter { it.triggerAtMs < System.currentTimeMillis() + 1000 }.forEach { alarms.fireAlarm(it) }
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        started.filter { it.component?.className == RalraDorDeviceService::class.java.name }.forEach {
            controller = (controller ?: Robolectric.buildService(RalraDorDeviceService::class.java, it).create()).withIntent(it).startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return started
    }

    /** The beacon answers the GATT connection with its key, feedback and battery characteristics. */
    private fun connect() {
        service.connectDevice(beacon)
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid("ff10"), 0).apply { addCharacteristic(key); addCharacteristic(feedback) })
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid("180f"), 0).apply { addCharacteristic(battery) })
        shadowOf(beacon).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        pump()
    }

    private fun notify(characteristic: BluetoothGattCharacteristic, vararg bytes: Int) {
        characteristic.value = ByteArray(bytes.size) { bytes[it].toByte() }
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun bootAndConnect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(ScanResult(beacon, null, -40, 0))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        pump()
        connect()
    }

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun bootScanFindsBeaconAndItsButtonTwoSendsSos() {
        logIn(app)
        DM.setDoublePref(app, "last_pos_lat", 48.85)
        DM.setDoublePref(app, "last_pos_lng", 2.35)
        val found = ArrayList<BluetoothDevice>()
        app.device.onNewDevice = { found.add(it) }
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(ScanResult(beacon, null, -40, 0))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        pump()
        assertEquals(listOf(beacon), found)

        connect()
        assertTrue(RalraDorDeviceService.isConnected)
        assertEquals(beacon.address, DM2(app).lastBeaconAddress)
        assertEquals(103, shadowOf(service).lastForegroundNotificationId)

        notify(key, 2)
        idleUntil { DM.getAlertCode(app) != null }
        val frame = ByteArray(20).also { it[0] = 0x21; it[1] = 0x20; it[2] = 20; it[19] = 0xFE.toByte() }
        assertArrayEquals(frame, shadowOf(gatt).latestWrittenBytes)
        val alert = pump().single { it.component?.className == SOSAlertService::class.java.name }
        assertEquals(DM.getAlertCode(app), alert.getStringExtra("code"))
    }

    @Test
    fun batteryReadingsReachListenersAndLowBatteryNotifiesOnce() {
        bootAndConnect()
        val listener = RalraDorDevice(app)
        val readings = ArrayList<Pair<Int, RalraDorDevice.BatteryStatus>>()
        var lows = 0
        listener.onBatteryChanged = { readings.add(it.level to it.status) }
        listener.onBatteryLow = { lows++ }
        notify(battery, 80, 1)
        notify(battery, 15, 3)
        notify(battery, 14, 3)
        assertEquals(1, lows)
        assertEquals("The beacon battery is low", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT))

        // The battery action reads the level and books the next check five minutes on.
        battery.value = byteArrayOf(50, 0)
        controller!!.withIntent(Intent("com.ralrador.ralrador.action.battery")).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        listener.dispose()
        assertEquals(listOf(80 to RalraDorDevice.BatteryStatus.Charging, 15 to RalraDorDevice.BatteryStatus.LowBattery,
            14 to RalraDorDevice.BatteryStatus.LowBattery, 50 to RalraDorDevice.BatteryStatus.NotCharging), readings)
        val next = alarms.single { shadowOf(it.operation).savedIntent.action == "com.ralrador.ralrador.action.battery" }
        assertTrue(next.triggerAtMs - System.currentTimeMillis() in 290_000..300_000)
    }

    @Test
    fun actionsStopScanningDisconnectAndStopTheBatteryCheck() {
        bootAndConnect()
        // Connected: the app stops scanning and the battery check stays booked.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isEmpty())
        assertEquals(1, alarms.count { shadowOf(it.operation).savedIntent.action == "com.ralrador.ralrador.action.battery" })
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Beacon connected", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("SOS", shown.actions.single().title)
        assertTrue(shadowOf(shown.actions.single().actionIntent).savedIntent.getBooleanExtra("sos", false))

        controller!!.withIntent(Intent("com.ralrador.ralrador.action.disconnect")).startCommand(0, 2)
        assertEquals(false, RalraDorDeviceService.isConnected)
        assertEquals("Connecting to beacon…", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        pump() // the dropped link asks for a reconnect: the scan finds the remembered beacon and connects again
        assertTrue(shadowOf(beacon).bluetoothGatts.size > 1)

        controller!!.withIntent(Intent("com.ralrador.ralrador.action.stop")).startCommand(0, 3)
        assertTrue(alarms.none { shadowOf(it.operation).savedIntent.action == "com.ralrador.ralrador.action.battery" })
    }

    @Test
    fun buttonOneResetsButtonTwoWritesErrorWhenSosFailsOthersOnlyReport() {
        bootAndConnect()
        DM.setDoublePref(app, "last_pos_lat", 48.85)
        DM.setDoublePref(app, "last_pos_lng", 2.35)
        notify(key, 1)
        assertEquals(17, shadowOf(gatt).latestWrittenBytes[2].toInt())
        notify(key, 2) // logged out: the SOS request fails
        idleUntil { shadowOf(gatt).latestWrittenBytes[2].toInt() == 21 }
        notify(key, 7)
        assertEquals(21, shadowOf(gatt).latestWrittenBytes[2].toInt())
        assertEquals(null, DM.getAlertCode(app))
    }

    @Test
    fun onceAnyBeaconConnectedScansReconnectTheRememberedOneOrAnyIfForgotten() {
        DM.markFirstConnectionAsDone(app)
        DM2(app).lastBeaconAddress = "00:11:22:33:44:66"
        val found = ArrayList<BluetoothDevice>()
        app.device.onNewDevice = { found.add(it) }
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        scanner.addScanResult(ScanResult(beacon, null, -40, 0))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarms.isEmpty()) // started at once, in the foreground
        pump()
        assertTrue(shadowOf(beacon).bluetoothGatts.isEmpty() && found.isEmpty())

        DM2(app).lastBeaconAddress = "" // as logging out leaves it
        scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(beacon, null, -40, 0))
        assertEquals(1, shadowOf(beacon).bluetoothGatts.size)
    }

    @Test
    fun batteryIconFollowsStatusAndLevel() {
        val levels = listOf(100, 99, 60, 59, 35, 34, -1, 101)
        assertEquals(listOf(R.drawable.battery_charging_full, R.drawable.battery_charging_80, R.drawable.battery_charging_80,
            R.drawable.battery_charging_50, R.drawable.battery_charging_50, R.drawable.battery_charging_20, R.drawable.battery_charging_20,
            R.drawable.battery_charging_20), levels.map { RalraDorDevice.getBatteryDrawableId(RalraDorDevice.BatteryStatus.Charged, it) })
        assertEquals(listOf(R.drawable.battery_full, R.drawable.battery_80, R.drawable.battery_50, R.drawable.battery_20),
            listOf(100, 60, 35, 34).map { RalraDorDevice.getBatteryDrawableId(RalraDorDevice.BatteryStatus.NotCharging, it) })
        assertEquals(R.drawable.battery_alert, RalraDorDevice.getBatteryDrawableId(RalraDorDevice.BatteryStatus.LowBattery, 100))
        assertEquals(R.drawable.battery_unknown, RalraDorDevice.getBatteryDrawableId(RalraDorDevice.BatteryStatus.Unknown, 100))
    }
}
