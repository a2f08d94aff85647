/*
 * Shows the Bluetooth beacons found by scanning as a list of rows, where the user can rename a
 * beacon, connect or disconnect it by tapping its status icon, and see the battery of the
 * connected one. Scan results arrive through the device's onNewDevice callback and are stored in a
 * map keyed by address. updateDevices then rebuilds every row from that map through addDevice.
 * Rows are found again through view tags made from the address, so battery and rename updates
 * change only one row. Connection state is read from the shared RalraDorDeviceService, and the
 * status saved in onCreate decides in onDestroy whether scanning continues.
 */
package com.ralrador.ralrador

import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.DevicePreferences
import com.ralrador.ralrador.databinding.ActivityBeaconsBinding
import com.ralrador.ralrador.tools.RalraDorDevice
import com.ralrador.ralrador.tools.RalraDorDeviceService
import com.ralrador.ralrador.tools.blink
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.openUrl

class BeaconsActivity : AppCompatActivity() {
    companion object {
    }

    private lateinit var binding: ActivityBeaconsBinding

    /**
     * Saved at the end of onCreate and compared in onDestroy to see whether a connection was lost
     * while this screen was open.
     */
    private var deviceStatusOnCreate = RalraDorDevice.Status.Idle

    val device: RalraDorDevice by lazy { RalraDorDevice(this) }

    private val dm: DevicePreferences by lazy {DevicePreferences(this)}

    /**
     * Keyed by MAC address, so repeated sightings of the same beacon give one row; startScan
     * clears it only while a device is connected.
     */
    private val bluetoothDevices = HashMap<String, BluetoothDevice>()


    /**
     * Add UI
     */

    private fun addDevice(bluetoothDevice: BluetoothDevice) {
        // From Android 12 on, without BLUETOOTH_CONNECT the device name cannot be read, so the row is
        // silently skipped rather than shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        // Same value the rename dialog pre-fills, and what DM.setPref overwrites there.
        val devicePref = DM.getPref(this, bluetoothDevice.address, bluetoothDevice.name)

        val layout = layoutInflater.inflate(
            R.layout.beacon_layout, binding.beacons.beaconsLayout, false
        )
        // The row's tag is the bare address, which updateBattery matches against
        // connectedDeviceAddress to find the connected row.
        layout.tag = bluetoothDevice.address

        val name = layout.findViewById<TextView>(R.id.beaconName)
        name.tag = getStatusImageTag(bluetoothDevice.address)
        name.text = devicePref
        // The final tag is "<address>_name", which showUpdateDeviceDialog looks up to relabel this
        // row after a rename without rebuilding the list.
        name.tag = getNameTag(bluetoothDevice.address)

        val address = layout.findViewById<TextView>(R.id.beaconAddress)
        address.text = bluetoothDevice.address

        layout.setOnClickListener {
            showUpdateDeviceDialog(bluetoothDevice)
        }

        val details = layout.findViewById<View>(R.id.beaconBatteryDetails)
        // Battery details stay hidden until updateBattery fills them for the connected row.
        details.visibility = View.GONE

        val statusImage = layout.findViewById<ImageView>(R.id.beaconStatusImage)
        statusImage.tag = getStatusImageTag(bluetoothDevice.address)

        statusImage.setOnClickListener {
            val connectedDevice = RalraDorDeviceService.connectedDeviceAddress

            // Tapping the icon of the beacon that is already connected disconnects it, and the
            // early return stops the same tap from reconnecting it.
            if(connectedDevice == bluetoothDevice.address){
                RalraDorDeviceService.current?.disconnect()

                details.visibility = View.GONE
                statusImage.setImageResource(R.drawable.disconnected)

                logEvent("disconnect_beacon")

                Snackbar.make(binding.fab, "disconnecting beacon...", Snackbar.LENGTH_LONG).show()

                return@setOnClickListener
            }

            // If a different beacon is connected, it is disconnected first and the list is rebuilt
            // before connecting to the tapped one.
            if (RalraDorDeviceService.status == RalraDorDevice.Status.Connected) {
                RalraDorDeviceService.current?.disconnect()
                updateDevices()
            }

            logEvent("connect_beacon")

            RalraDorDeviceService.current?.connectDevice(bluetoothDevice)

            Snackbar.make(binding.fab, "Connecting to device...", Snackbar.LENGTH_LONG).show()
        }

        // A row is marked connected only when the service reports Connected and its address equals
        // the stored last beacon address. readBattery's result comes back through onBatteryChanged
        // into updateBattery.
        if (RalraDorDeviceService.status == RalraDorDevice.Status.Connected) {
            val lastDeviceStr = dm.lastBeaconAddress
            if (lastDeviceStr == bluetoothDevice.address) {
                statusImage.setImageResource(R.drawable.connected)
                device.readBattery()
            }
        }

        binding.beacons.beaconsLayout.addView(layout)
    }

    private fun showConfirmDeviceNotConnected() {
        // OK closes the screen, and Cancel only dismisses the dialog so the user stays on the
        // list.
        val builder = AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.not_connected)
            .setMessage(R.string.beacon_not_connected)
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
        builder.show()
    }

    private fun showUpdateDeviceDialog(bluetoothDevice: BluetoothDevice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        val devicePref = DM.getPref(this, bluetoothDevice.address, bluetoothDevice.name)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Device Name")

        val viewInflated: View =
            layoutInflater.inflate(R.layout.beacon_name, null)
        val input = viewInflated.findViewById<EditText>(R.id.beaconNameEditText)
        input.setText(devicePref)
        builder.setView(viewInflated)

        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            if (input.text.isBlank()) {
                Snackbar.make(viewInflated, "Invalid Name", Snackbar.LENGTH_LONG).show()
            } else {
                dialog.dismiss()
                DM.setPref(this, bluetoothDevice.address, input.text.toString())

                val beaconsLayout = binding.beacons.beaconsLayout
                // Can be null if the row is not present in the current list, hence the safe call.
                val name = beaconsLayout.findViewWithTag<TextView>(getNameTag(bluetoothDevice.address))
                name?.text = input.text.toString()
            }
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }

        builder.show()
    }

    fun scan(view: View) {
        startScan()
    }

    /**
     * Updates the UI
     */
    private fun updateDevices() {
        // Wrapped in runOnUiThread so the views are changed on the main thread whichever thread
        // calls it.
        runOnUiThread {
            // The whole list is rebuilt each time. With an empty map a scanning placeholder is
            // shown and the refresh spinner keeps running, otherwise the spinner stops and one row
            // is added per stored device.
            binding.beacons.beaconsLayout.removeAllViews()

            if (bluetoothDevices.isEmpty()) {
                val inflated = layoutInflater.inflate(
                    R.layout.beacon_scanning, binding.beacons.beaconsLayout, false
                )
                binding.beacons.beaconsLayout.addView(inflated)
            } else {
                binding.beacons.beaconSwipeRefresh.isRefreshing = false
                for (bluetoothDevice in bluetoothDevices.values) {
                    addDevice(bluetoothDevice)
                }
            }
        }
    }

    private fun updateBattery(status: RalraDorDevice.BatteryStatus, percentage: Int) {
        runOnUiThread {
            val devices = binding.beacons.beaconsLayout

            val connectedDeviceAddress = RalraDorDeviceService.connectedDeviceAddress

            // Nothing happens when there is no connected address or no row with that tag.
            devices.findViewWithTag<View>(connectedDeviceAddress)?.also { layout ->
                val details = layout.findViewById<View>(R.id.beaconBatteryDetails)

                // set battery levels
                layout.findViewById<TextView>(R.id.beaconBatteryText)
                    .text = "$percentage%"

                layout.findViewById<ImageView>(R.id.beaconBatteryImage).also {
                    it.setImageResource(RalraDorDevice.getBatteryDrawableId(status, percentage))
                    details.visibility = View.VISIBLE
                    it.blink(1, 200)
                }
            }
        }
    }

    /**
     * Activity Events
     */
    override fun onBackPressed() {
        // Backing out while beacons were found but none is connected asks for confirmation first.
        // Otherwise the normal back handling runs.
        if (device.isConnected() == false && bluetoothDevices.isNotEmpty()) {
            showConfirmDeviceNotConnected()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Dark status and navigation bar icons, for a light background on API 26 and above.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        binding = ActivityBeaconsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        title = ""
        setSupportActionBar(binding.toolbar)

        binding.fab.setOnClickListener { _ ->
            openUrl("https://www.ralrador.com/products/beacon/")
        }

        // Both Connected and Idle rebuild the list so the status icons follow the new state. Other
        // statuses are ignored.
        device.onStatusChanged = { status ->
            if (status == RalraDorDevice.Status.Connected) {
                updateDevices()
            }
            if (status == RalraDorDevice.Status.Idle) {
                updateDevices()
            }
        }

        device.onNewDevice = { bluetoothDevice ->
            if (bluetoothDevices.containsKey(bluetoothDevice.address) == false) {
                bluetoothDevices[bluetoothDevice.address] = bluetoothDevice
                updateDevices()
            }
        }

        device.onBatteryChanged = { condition ->
            Log.i("MainActivity", "Battery Changed ${condition.status} ${condition.level}")
            updateBattery(condition.status, condition.level)
        }

        // A change of battery status triggers a fresh read, whose result arrives through
        // onBatteryChanged.
        device.onBatteryStatusChanged = { status ->
            Log.i("MainActivity", "Battery Status Changed ${status.name}")
            device.readBattery()
        }

        device.onScanFailed = { code ->
            Log.i("MainActivity", "Scan failed $code")
            findViewById<TextView>(R.id.scanText)?.also { scanText ->
                scanText.setText(R.string.scan_failed)
                binding.beacons.beaconSwipeRefresh.isRefreshing = false
            }

        }

        // Saved after all callbacks are registered. For example, Connected here and Idle in
        // onDestroy means the connection was lost on this screen.
        deviceStatusOnCreate = RalraDorDeviceService.status

        binding.beacons.beaconSwipeRefresh.setOnRefreshListener { startScan() }
    }

    override fun onDestroy() {
        super.onDestroy()

        // If a connection was present at creation and is gone now, scanning is started again. In
        // every other case it is stopped.
        if (RalraDorDeviceService.status != RalraDorDevice.Status.Connected &&
            deviceStatusOnCreate == RalraDorDevice.Status.Connected){
            RalraDorApplication.getInstance(this)
                .startDeviceScan("com.ralrador.ralrador.action.scan", false)
        } else {
            RalraDorApplication.getInstance(this)
                .startDeviceScan("com.ralrador.ralrador.action.stop.scan", false)
        }

        // Released only after the scan decision above, which reads the service status.
        device.dispose()
    }

    override fun onResume() {
        super.onResume()

        // Every return to the screen starts a new scan and redraws the list.
        startScan()
    }

    private fun startScan(){
        logEvent("start_scan")

        RalraDorApplication.getInstance(this)
            .startDeviceScan("com.ralrador.ralrador.action.scan", false)

        binding.beacons.beaconSwipeRefresh.isRefreshing = true

        // While connected, the map is cut down to the last connected device, so only that beacon
        // is listed and its battery is read.
        if (RalraDorDeviceService.status == RalraDorDevice.Status.Connected) {
            bluetoothDevices.clear()
            RalraDorDeviceService.lastConnectedDevice?.also { bluetoothDevice ->
                bluetoothDevices[bluetoothDevice.address] = bluetoothDevice

                device.readBattery()
            }
        }

        updateDevices()
    }

    /**
     * For example "AA:BB:CC:DD:EE:FF" becomes "AA:BB:CC:DD:EE:FF_name", distinct from the
     * bare-address row tag.
     */
    private fun getNameTag(address: String): String {
        return "${address}_name"
    }

    /**
     * Same scheme with a "_status" suffix, set on the status icon so it differs from the name and
     * row tags.
     */
    private fun getStatusImageTag(address: String): String {
        return "${address}_status"
    }
}
