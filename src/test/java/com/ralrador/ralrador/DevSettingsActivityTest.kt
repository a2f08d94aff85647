/*
 * Exercises the developer settings screen after a sign-in: its profile upload button, the live
 * location fix with its address lookup, and the embedded Facebook login fragment. Each test reads
 * the result where it lands, whether the backend profile, a text view, the fragment's callback or
 * the log, rather than the screen's own state.
 */
package com.ralrador.ralrador

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.AccountKit.await
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Service
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DevSettingsActivityTest {
    private fun open(): DevSettingsActivity {
        AccountKit.signIn()
        return Robolectric.buildActivity(DevSettingsActivity::class.java).setup().get()
    }

    @Test
    fun uploadsAMadeUpProfilePicture() {
        open().findViewById<View>(R.id.btnUpdProfile).performClick()
        fun me() = AccountKit.call(Service.PROFILE, HttpMethodType.GET, mapOf()).first.getJSONObject("data")
        // The upload is read back through the profile endpoint, and the location becoming
        // "nowhere" marks the write as done; only then is the picture field checked.
        await { me().getString("location") == "nowhere" }
        assertEquals(true, me().getString("3x_profile_pic").isNotEmpty())
    }

    @Test
    fun showsTheFixAndAsksForItsAddress() {
        // The permission is granted before open() builds the screen, so it is already in place
        // when the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = open()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35; time = 1000 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // The simulated fix reaches listeners through their looper, so idling the main looper
        // delivers it before txtLocation is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("48.85 / 2.35", screen.findViewById<TextView>(R.id.txtLocation).text)
        screen.findViewById<View>(R.id.btnAddr).performClick()
        assertEquals("--", screen.findViewById<TextView>(R.id.txtAddr).text) // the geocoder knows no address here
    }

    @Test
    fun facebookLogInFetchesTheProfile() {
        val fragment = open().supportFragmentManager.findFragmentByTag("facebook") as FacebookLoginFragment
        var got: JSONObject? = null
        fragment.onLoggedIn { got = it }
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", "42"))
        fragment.requireView().findViewById<View>(R.id.fbButton).performClick() // no profile yet: the request fails, and says so
        // The failed first request is detected through an error logged under the "Facebook" tag,
        // since the success callback is never reached.
        await { ShadowLog.getLogsForTag("Facebook").any { it.type == Log.ERROR } }
        // With a current profile set, the second click gets through to the callback that
        // onLoggedIn registered.
        Profile.setCurrentProfile(Profile("42", "Ana", "Lima"))
        fragment.requireView().findViewById<View>(R.id.fbButton).performClick()
        await { got != null }
        assertEquals("42 Ana Lima", listOf("id", "first_name", "last_name").joinToString(" ") { got!!.getString(it) })
        // logOut clears the current access token and profile set earlier in this test.
        LoginManager.getInstance().logOut()
    }
}
