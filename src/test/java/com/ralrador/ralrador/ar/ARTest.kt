/*
 * Checks the AR screen end to end. A safe vote made by one account north of a spot shows on
 * another account's map, and the AR button's intent opens ARActivity. A rotation-vector sensor
 * added to Robolectric's sensor manager then decides which labels the overlay draws. The labels
 * are recorded by a Canvas that only collects drawText calls. A second test checks
 * LocationHelper's WGS84-to-ECEF-to-ENU conversion against known offsets.
 */
package com.ralrador.ralrador.ar

import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.view.ViewGroup
import com.google.android.gms.maps.model.LatLng
import com.ralrador.ralrador.api.HttpMethodType.POST
import com.ralrador.ralrador.api.Service
import com.ralrador.ralrador.ar.helper.LocationHelper
import com.ralrador.ralrador.maps.MapKit.app
import com.ralrador.ralrador.maps.MapKit.call
import com.ralrador.ralrador.maps.MapKit.login
import com.ralrador.ralrador.maps.MapKit.markerAt
import com.ralrador.ralrador.maps.MapKit.openMain
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ARTest {
    @Test
    fun arButtonShowsTheVotesAroundTheUserWhereThePhoneLooks() {
        val spot = LatLng(22.0, 32.0)
        // 0.001 degrees of latitude north is about 111 m, the distance label expected below.
        val north = LatLng(22.001, 32.0)
        login("Ivy")
        // The vote belongs to Ivy; Jo then sees it as another user's.
        call(Service.CREATE_SAFE_VOTE, POST, "latitude" to north.latitude, "longitude" to north.longitude)
        login("Jo")
        val main = openMain(spot)
        // The vote's marker has to be on the main map before the AR button is pressed.
        main.markerAt(north)

        main.binding.imageButtonAr.performClick()
        val intent = shadowOf(app).nextStartedActivity
        val sensors = app.getSystemService(SensorManager::class.java)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // The sensor is added before ARActivity is built, so it is there when the activity sets up
        // its sensor use.
        shadowOf(sensors).addSensor(rotation)
        val ar = Robolectric.buildActivity(ARActivity::class.java, intent).setup().get()
        // The phone upright, its camera facing north: a quarter turn about the east axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0.70710677f, 0f, 0f, 0.70710677f)).setTimestamp(1).build())
        // The overlay is the first child of the activity's content view.
        val overlay = ar.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as AROverlayView
        // A bare Canvas subclass: drawText only appends the string, so the list holds the labels
        // in drawing order and nothing is rendered.
        fun labels() = ArrayList<String>().also { drawn ->
            overlay.draw(object : Canvas() {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                    drawn += text
                }
            })
        }
        // Facing north the vote is in view, drawn as its kind and its distance.
        assertEquals(listOf("Safe", "111 m"), labels())

        // Turned to face south, the vote is behind the phone.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0.70710677f, 0.70710677f, 0f)).setTimestamp(2).build())
        // No text is drawn at all once the vote is behind the phone.
        assertEquals(emptyList<String>(), labels())
    }

    @Test
    fun enuIsThePointsOffsetEastNorthAndUp() {
        fun at(lat: Double, lng: Double, alt: Double) = Location("test").apply { latitude = lat; longitude = lng; altitude = alt }
        val here = at(22.0, 32.0, 0.0)
        val ecef = LocationHelper.WGS84toECEF(here)
        fun enu(point: Location) = LocationHelper.ECEFtoENU(here, ecef, LocationHelper.WGS84toECEF(point))
        // 0.01 degrees north is about 1107 m north with almost no east or up offset; the last
        // value is the homogeneous 1, and the tolerance is 1 m.
        assertArrayEquals(floatArrayOf(0f, 1107.3f, -0.1f, 1f), enu(at(22.01, 32.0, 0.0)), 1f)
        // 0.01 degrees east at latitude 22 is shorter, about 1033 m, because a degree of longitude
        // shrinks with the cosine of latitude; the 100 m altitude comes out as about 100 up.
        assertArrayEquals(floatArrayOf(1032.6f, 0f, 99.9f, 1f), enu(at(22.0, 32.01, 100.0)), 1f)
    }
}
