/*
 * Robolectric tests on the application's notification setup. At start it must hold exactly three
 * channels with the listed importances. A SIM_STATE_CHANGED broadcast must post notification 104
 * only when TelephonyManager reports the SIM absent, and tapping that notification opens
 * NumberVerificationActivity.
 */
package com.ralrador.ralrador.tools

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import com.ralrador.ralrador.NumberVerificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * No test creates a channel itself, so the channels asserted below must come from the
     * application's own start-up.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)

    @Test
    fun theAppStartsWithItsThreeChannels() {
        // associate maps each channel id to its importance, so an extra, missing or differently
        // ranked channel fails the map comparison.
        assertEquals(mapOf("ralrador.sos.service" to NotificationManager.IMPORTANCE_HIGH, "ralrador" to NotificationManager.IMPORTANCE_DEFAULT,
            "WanderSaveDeviceChannel" to NotificationManager.IMPORTANCE_NONE), manager.notificationChannels.associate { it.id to it.importance })
        assertEquals("SOS alerts", manager.getNotificationChannel("ralrador.sos.service").name)
    }

    @Test
    fun anAbsentSimIsReportedOtherStatesOnlyLogged() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
        // The intent carries no extras, so only the state set on the shadow TelephonyManager
        // differs between the two broadcasts.
        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(manager).getNotification(104))

        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT)
        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED"))
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(manager).getNotification(104)
        assertEquals("A new SIM card was detected", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(NumberVerificationActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)
    }
}
