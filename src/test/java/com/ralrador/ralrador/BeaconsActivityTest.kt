/*
 * Drives the beacons screen under Robolectric with a BeaconRig on the test application. The rig
 * advertises a beacon, supplies a battery value, answers a connect, and through pump returns the
 * intents sent toward it. Rows in the beacon list are found by a tag equal to the device address.
 * The first test walks through the whole flow: the scan lists the beacon, a rename through the
 * dialog is stored under the address and shown in the row, and the status icon connects (battery
 * shown as a percentage) and disconnects. It then has the fab start a page intent and checks for a
 * stop-scan action once the screen is destroyed. The second repeats listing, the rename dialog and
 * connecting with SDK_INT forced below Android 12 and the Android 12 Bluetooth permissions denied.
 */
package com.ralrador.ralrador

import android.Manifest
import android.content.DialogInterface
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.tools.BeaconRig
import com.ralrador.ralrador.tools.RalraDorDeviceService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BeaconsActivityTest {
    private val app = RuntimeEnvironment.getApplication() as RalraDorApplication
    private val beacon = BeaconRig(app)

    @After
    fun tearDown() {
        // The controller may be null, hence the safe call; disposing the application's device
        // keeps one test's connection from leaking into the next.
        beacon.controller?.destroy()
        app.device.dispose()
    }

    @Test
    fun scanListsBeaconThenRenameConnectBatteryAndDisconnect() {
        beacon.advertise()
        // The first battery byte is 80, which the row is later expected to show as "80%".
        beacon.battery.value = byteArrayOf(80, 0)
        val screen = Robolectric.buildActivity(BeaconsActivity::class.java).setup()
        // Pumping once after setup delivers the scan request the screen sent while starting.
        beacon.pump() // the scan the screen asked for
        val list = screen.get().findViewById<View>(R.id.beaconsLayout)
        // A lambda, so every use looks the row up again in case the list rebuilt it after a rename
        // or a connect.
        val row = { list.findViewWithTag<View>(beacon.device.address) }
        assertEquals("RalraDor", row().findViewById<TextView>(R.id.beaconName).text)

        // Clicking a row opens an AlertDialog with a name field.
        row().performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.beaconNameEditText)!!.setText("Keys")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets UI updates posted by the dialog's button run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // The new name is stored as a preference keyed by the device address, with null as the
        // default.
        assertEquals("Keys", DM.getPref(app, beacon.device.address, null))
        assertEquals("Keys", row().findViewById<TextView>(R.id.beaconName).text)

        row().findViewById<ImageView>(R.id.beaconStatusImage).performClick()
        // The rig answers the connect the status icon started; the idle that follows applies the
        // results to the row.
        beacon.answer()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(RalraDorDeviceService.isConnected)
        assertEquals("80%", row().findViewById<TextView>(R.id.beaconBatteryText).text)
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.beaconBatteryDetails).visibility)

        row().findViewById<ImageView>(R.id.beaconStatusImage).performClick()
        // A second click on the same icon is expected to disconnect.
        assertFalse(RalraDorDeviceService.isConnected)

        screen.get().findViewById<View>(R.id.fab).performClick()
        // The fab is expected to start an intent whose data is the product web page.
        assertEquals("https://www.ralrador.com/products/beacon/", shadowOf(app).nextStartedActivity.dataString)
        screen.pause().stop().destroy()
        // The stop-scan action is looked for among everything pump returns after the screen is
        // destroyed.
        assertTrue(beacon.pump().any { it.action == "com.ralrador.ralrador.action.stop.scan" }) // not connected on entry
    }

    @Test
    fun belowAndroid12TheBeaconIsListedRenamedAndConnectedWithoutTheNewBluetoothPermissions() {
        // Denies the two Bluetooth permissions that Android 12 introduced, so the screen must work
        // without them on older versions.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to R (API 30) by reflection; the finally block restores it so later
        // tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            beacon.advertise()
            val screen = Robolectric.buildActivity(BeaconsActivity::class.java).setup()
            beacon.pump()
            val row = screen.get().findViewById<View>(R.id.beaconsLayout).findViewWithTag<View>(beacon.device.address)
            row.performClick()
            // The rename dialog is expected to open even without the newer permissions.
            assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
            row.findViewById<ImageView>(R.id.beaconStatusImage).performClick()
            beacon.answer()
            assertTrue(RalraDorDeviceService.isConnected)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) // for tearDown's stop
        }
    }
}
