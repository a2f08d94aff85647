/*
 * Simulates a RalraDor beacon on Robolectric's Bluetooth shadows and plays Android's part in
 * starting RalraDorDeviceService. The constructor grants scan and connect permissions, lets the
 * MediaPlayer shadow accept any source, and names the device. The usual order is: advertise to be
 * found, pump to fire due alarms and deliver service starts, answer once the app has opened a GATT
 * connection, then notify with values. Every service start goes to one ServiceController, which is
 * created on the first start.
 */
package com.ralrador.ralrador.tools

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.UUID

/** A RalraDor beacon on Robolectric's Bluetooth shadows, and Android's part in starting the app's device service. */
internal class BeaconRig(private val app: Application) {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
    val key = characteristic("ffe1")
    val feedback = characteristic("ffe2")
    val battery = characteristic("2a19")
    val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
    val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * The newest GATT object is the connection the app opened most recently.
     */
    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()
    /**
     * The controller is kept so later starts reach the same service instance instead of building a
     * new one.
     */
    var controller: ServiceController<RalraDorDeviceService>? = null
    val service get() = controller!!.get()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        shadowOf(device).setName("RalraDor")
    }

    /**
     * Each characteristic can be read, written and notified, and carries a 2902 configuration
     * descriptor for the app to write into.
     */
    private fun characteristic(id: String) = BluetoothGattCharacteristic(uuid(id),
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        .apply { addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE)) }

    /**
     * Expands a short id into the full form; for example, "ffe1" becomes
     * 0000ffe1-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(id: String) = UUID.fromString("0000$id-0000-1000-8000-00805f9b34fb")

    fun advertise() = scanner.addScanResult(ScanResult(device, null, -40, 0))

    /** Fires the alarms due now and hands each start the app asked for to the device service; returns all the starts. */
    fun pump(): List<Intent> {
        shadowOf(Looper.getMainLooper()).idle()
        val manager = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Alarms due within the next second count as due now and are fired.
        manager.scheduledAlarms.filter { it.triggerAtMs < System.currentTimeMillis() + 1000 }.forEach { manager.fireAlarm(it) }
        // Each read of nextStartedService removes that start, so the sequence drains the queue and
        // ends at null.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        // Only starts aimed at the device service are delivered; all starts, including the others,
        // are returned to the caller.
        started.filter { it.component?.className == RalraDorDeviceService::class.java.name }.forEach { command(it) }
        return started
    }

    fun command(intent: Intent) {
        // The first start builds and creates the service. Later starts reuse the controller with
        // the new intent, using flags 0 and start id 1.
        controller = (controller ?: Robolectric.buildService(RalraDorDeviceService::class.java, intent).create()).withIntent(intent).startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The beacon takes the GATT connection the app asked for and offers its services. */
    fun answer() {
        // The services are added before the connection is reported, so the app's service discovery
        // finds them.
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid("ff10"), 0).apply { addCharacteristic(key); addCharacteristic(feedback) })
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid("180f"), 0).apply { addCharacteristic(battery) })
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // pump runs whatever the app queued in reaction to the connection.
        pump()
    }

    /** The beacon notifies only once the app has turned notifications on in the characteristic's configuration descriptor. */
    fun notify(characteristic: BluetoothGattCharacteristic, vararg bytes: Int) {
        // If the app has not written ENABLE_NOTIFICATION_VALUE to the descriptor, the call returns
        // silently and nothing is sent.
        if (!BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(characteristic.getDescriptor(uuid("2902")).value)) return
        // Each int is cut to its low 8 bits, so 255 becomes the byte -1.
        characteristic.value = ByteArray(bytes.size) { bytes[it].toByte() }
        // The change is delivered straight to the app's registered GATT callback.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
