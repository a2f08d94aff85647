/*
 * Runs the beacon service under Robolectric against a BeaconRig, whose advertise, pump, answer,
 * notify and command calls drive a fake beacon and its GATT link. Most tests boot the app with
 * BOOT_COMPLETED and connect the found beacon through the service. They then feed key or battery
 * notifications and check the bytes written back, the services started, the notifications shown
 * and the alarms booked. tearDown destroys the rig's controller and disposes app.device after each
 * test.
 */
package com.ralrador.ralrador.tools

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import com.ralrador.ralrador.R
import com.ralrador.ralrador.RalraDorApplication
import com.ralrador.ralrador.SOSAlertService
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.DevicePreferences
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RalraDorDeviceServiceTest {
    private val app = RuntimeEnvironment.getApplication() as RalraDorApplication
    private val beacon = BeaconRig(app)
    /**
     * These are the alarms whose pending intent carries the battery action; the tests count them
     * to tell whether a periodic battery check is booked.
     */
    private val batteryAlarms get() = beacon.alarms.filter { shadowOf(it.operation).savedIntent.action == "com.ralrador.ralrador.action.battery" }

    @After
    fun tearDown() {
        beacon.controller?.destroy()
        app.device.dispose()
    }

    private fun bootAndConnect() {
        beacon.advertise()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        beacon.pump()
        beacon.service.connectDevice(beacon.device) // as the beacons screen does
        beacon.answer()
    }

    /**
     * The action gets the app's prefix; for example, command("stop") sends
     * com.ralrador.ralrador.action.stop.
     */
    private fun command(action: String) = beacon.command(Intent("com.ralrador.ralrador.action.$action"))

    @Test
    fun bootScanFindsBeaconAndItsButtonTwoSendsSos() {
        // logIn gives the SOS request a session; the button test below, which does not log in,
        // sees the same request fail.
        logIn(app)
        DM.setDoublePref(app, "last_pos_lat", 48.85)
        DM.setDoublePref(app, "last_pos_lng", 2.35)
        val found = ArrayList<BluetoothDevice>()
        app.device.onNewDevice = { found.add(it) }
        bootAndConnect()
        assertEquals(listOf(beacon.device), found)
        assertTrue(RalraDorDeviceService.isConnected)
        assertEquals(beacon.device.address, DevicePreferences(app).lastBeaconAddress)
        assertEquals(103, shadowOf(beacon.service).lastForegroundNotificationId)

        // Key value 2 is button two; the wait ends once an alert code has been stored.
        beacon.notify(beacon.key, 2)
        idleUntil { DM.getAlertCode(app) != null }
        // The expected frame is 20 bytes: 0x21 and 0x20 first, 20 in byte 2, 0xFE last and zeros
        // between; in the button test below, byte 2 reads 17 after button one and 21 after a
        // failed SOS.
        val frame = ByteArray(20).also { it[0] = 0x21; it[1] = 0x20; it[2] = 20; it[19] = 0xFE.toByte() }
        assertArrayEquals(frame, shadowOf(beacon.gatt).latestWrittenBytes)
        // pump returns the intents of the services it started, and exactly one of them must target
        // SOSAlertService with the stored alert code as its code extra.
        val alert = beacon.pump().single { it.component?.className == SOSAlertService::class.java.name }
        assertEquals(DM.getAlertCode(app), alert.getStringExtra("code"))
    }

    @Test
    fun batteryReadingsReachListenersAndLowBatteryNotifiesOnce() {
        bootAndConnect()
        // This is a second RalraDorDevice besides app.device; its readings show that battery
        // values also reach listeners other than the application's own.
        val listener = RalraDorDevice(app)
        val readings = ArrayList<Pair<Int, RalraDorDevice.BatteryStatus>>()
        var lows = 0
        listener.onBatteryChanged = { readings.add(it.level to it.status) }
        listener.onBatteryLow = { lows++ }
        // Battery notifications carry the level and then a status code: 80 with 1 reads as
        // Charging, while 15 and 14 with 3 read as LowBattery. lows stays at 1 although two low
        // readings arrive.
        beacon.notify(beacon.battery, 80, 1)
        beacon.notify(beacon.battery, 15, 3)
        beacon.notify(beacon.battery, 14, 3)
        assertEquals(1, lows)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("The beacon battery is low", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT))

        // The battery action reads the level and books the next check five minutes on.
        beacon.battery.value = byteArrayOf(50, 0)
        command("battery")
        listener.dispose()
        assertEquals(listOf(80 to RalraDorDevice.BatteryStatus.Charging, 15 to RalraDorDevice.BatteryStatus.LowBattery,
            14 to RalraDorDevice.BatteryStatus.LowBattery, 50 to RalraDorDevice.BatteryStatus.NotCharging), readings)
        // Five minutes is 300 000 ms; the 10 s lower margin allows for time spent between booking
        // the alarm and this check.
        assertTrue(batteryAlarms.single().triggerAtMs - System.currentTimeMillis() in 290_000..300_000)
    }

    @Test
    fun actionsStopScanningDisconnectAndStopTheBatteryCheck() {
        bootAndConnect()
        // Connected: the app stops scanning and the battery check stays booked.
        assertTrue(beacon.scanner.scanCallbacks.isEmpty())
        assertEquals(1, batteryAlarms.size)
        val shown = shadowOf(beacon.service).lastForegroundNotification
        assertEquals("Beacon connected", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("SOS", shown.actions.single().title)
        assertTrue(shadowOf(shown.actions.single().actionIntent).savedIntent.getBooleanExtra("sos", false))

        // The link is held here so that the closed check below looks at the dropped link, not at
        // one made by the reconnect.
        val link = beacon.gatt
        command("disconnect")
        assertEquals(false, RalraDorDeviceService.isConnected)
        assertTrue(shadowOf(link).isClosed)
        assertEquals("Connecting to beacon…", shadowOf(beacon.service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        beacon.pump() // the dropped link asks for a reconnect: the scan finds the remembered beacon and connects again
        assertTrue(shadowOf(beacon.device).bluetoothGatts.size > 1)

        command("stop")
        assertTrue(batteryAlarms.isEmpty())
    }

    @Test
    fun buttonOneResetsButtonTwoWritesErrorWhenSosFailsOthersOnlyReport() {
        bootAndConnect()
        DM.setDoublePref(app, "last_pos_lat", 48.85)
        DM.setDoublePref(app, "last_pos_lng", 2.35)
        beacon.notify(beacon.key, 1)
        assertEquals(17, shadowOf(beacon.gatt).latestWrittenBytes[2].toInt())
        beacon.notify(beacon.key, 2) // logged out: the SOS request fails
        // Byte 2 turns to 21 once the failed SOS answer comes back; button 7 afterwards leaves it
        // at 21 and no alert code is stored.
        idleUntil { shadowOf(beacon.gatt).latestWrittenBytes[2].toInt() == 21 }
        beacon.notify(beacon.key, 7)
        assertEquals(21, shadowOf(beacon.gatt).latestWrittenBytes[2].toInt())
        assertEquals(null, DM.getAlertCode(app))
    }

    @Test
    fun onceAnyBeaconConnectedScansReconnectTheRememberedOneOrAnyIfForgotten() {
        // The first connection is marked done and another address is remembered, so the boot scan
        // leaves the advertising beacon unconnected and unreported.
        DM.markFirstConnectionAsDone(app)
        DevicePreferences(app).lastBeaconAddress = "00:11:22:33:44:66"
        val found = ArrayList<BluetoothDevice>()
        app.device.onNewDevice = { found.add(it) }
        beacon.advertise()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(beacon.alarms.isEmpty()) // started at once, in the foreground
        beacon.pump()
        assertTrue(shadowOf(beacon.device).bluetoothGatts.isEmpty() && found.isEmpty())

        DevicePreferences(app).lastBeaconAddress = "" // as logging out leaves it
        // With the remembered address empty, the next scan result is connected whatever beacon it
        // reports, and one GATT is opened.
        beacon.scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(beacon.device, null, -40, 0))
        assertEquals(1, shadowOf(beacon.device).bluetoothGatts.size)
    }

    @Test
    fun batteryIconFollowsStatusAndLevel() {
        // The expected icons give the charging thresholds: full at 100, 80 from 99 down to 60, 50
        // from 59 to 35, and 20 at 34 or less. Both -1 and 101 also give 20, and the LowBattery
        // and Unknown icons ignore the level.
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
