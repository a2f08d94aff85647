/*
 * Checks that shaking the device raises an SOS only when the sos_shake setting is on. up adds an
 * accelerometer, runs the application's onCreate again with it present, logs in against a test
 * backend and stores a last position. shake then feeds the listeners sixteen strong readings, 200
 * ms apart on Robolectric's clock. With the setting off no service starts and no alert code
 * appears. With it on, an alert code is stored and the started service carries it.
 */
package com.ralrador.ralrador

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.ralrador.ralrador.api.DM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

// The app's own clock reads (System.currentTimeMillis) follow Robolectric's clock, so a shake can last 3 s at once.
@Config(instrumentedPackages = ["com.ralrador.ralrador"])
@RunWith(RobolectricTestRunner::class)
class RalraDorApplicationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensors = shadowOf(sensorManager)
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    @Before
    fun up() {
        // Robolectric's device has no accelerometer when it creates the app: the app starts again on one that has.
        sensors.addSensor(accelerometer)
        (app as RalraDorApplication).onCreate()
        TestBackend.start()
        TestBackend.logIn()
        DM.setDoublePref(app, "last_pos_lat", 48.8566)
        DM.setDoublePref(app, "last_pos_lng", 2.3522)
    }

    /** Strong jolts every 200 ms for 3.2 s, then stillness. */
    private fun shake() {
        val looper = shadowOf(Looper.getMainLooper())
        // 16 × 200 ms gives 3.2 s of jolts, longer than the 3 s shake named in the class comment.
        // The final second of stillness lets pending work run.
        repeat(16) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(floatArrayOf(40f, 0f, 0f)).build())
            looper.idleFor(Duration.ofMillis(200))
        }
        looper.idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun aLongShakeRaisesSosOnlyWithTheSettingOn() {
        shake()
        assertNull(shadowOf(app).nextStartedService)
        assertNull(DM.getAlertCode(app))

        DM.setBooleanPref(app, "sos_shake", true)
        shake()
        TestBackend.waitFor { DM.getAlertCode(app) != null }
        val code = DM.getAlertCode(app)!!
        assertEquals(code, shadowOf(app).nextStartedService.getStringExtra("code"))
    }
}
