/*
 * Drives the settings screen by clicking its preferences, which are looked up by key in its
 * settings fragment. Each test then checks an effect outside the screen: topic subscriptions
 * (probed by delivering a topic message), flags read with DM.getBooleanPref, the app-wide locale,
 * permission requests, the biometric prompt, a hidden category and the activities it starts.
 * Before each test an account is signed in and a new activity is built, so every test begins from
 * the screen's first state.
 */
package com.ralrador.ralrador

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import android.hardware.biometrics.BiometricPrompt
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.AccountKit.await
import com.ralrador.ralrador.api.DM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RalraDorPreferencesActivityTest {
    private lateinit var screen: RalraDorPreferencesActivity

    /**
     * The !! fails at once if no preference has this key, so a renamed key breaks here instead of
     * in a misleading assertion.
     */
    private fun pref(key: String) = screen.settingsFragment.findPreference<Preference>(key)!!

    /**
     * Builds a message whose sender is the given topic; the tests read the Boolean result as
     * whether that topic still reaches the app.
     */
    private fun pushed(topic: String) = FirebaseMessaging.deliver(app, RemoteMessage(Bundle().apply { putString("from", "/topics/$topic") }))

    @Before
    fun open() {
        AccountKit.signIn()
        // Signing in comes first, so the activity's setup already sees a signed-in account.
        screen = Robolectric.buildActivity(RalraDorPreferencesActivity::class.java).setup().get()
    }

    @Test
    fun eachNewsSettingFollowsItsOwnTopic() {
        // Both start on: health is toggled off and back on while advisories stays off, so each
        // topic must follow only its own setting.
        pref("health").performClick() // off
        pref("advisories").performClick() // off
        pref("health").performClick() // on again
        assertTrue(pushed("health"))
        assertFalse(pushed("advisories"))
    }

    @Test
    fun theShakeAndVibrationSwitchesSetWhatTheAlertsRead() {
        pref("sos_shake").performClick() // on
        pref("vibration").performClick() // off
        // Each default passed is the opposite of the expected value, so a missing stored value
        // fails both checks.
        assertTrue(DM.getBooleanPref(app, "sos_shake", false))
        assertFalse(DM.getBooleanPref(app, "vibration", true))
    }

    @Test
    fun theLanguageBecomesTheAppLocale() {
        // On API 33+ AppCompat reaches the LocaleManager through a live AppCompat screen, as the one the settings open from
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().use {
            (pref("language") as ListPreference).value = "fr"
            // Setting the value on the ListPreference alone must reach AppCompatDelegate; with one
            // locale, toLanguageTags gives just its tag.
            assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
            // Clicking the pt entry replaces fr rather than adding a second locale.
            pref("pt").performClick()
            assertEquals("pt", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        }
    }

    @Test
    fun backgroundLocationWaitsForItsPermission() {
        pref("background_location_updates").performClick()
        // Robolectric records the request instead of showing a dialog, which gives the code and
        // permissions to answer with.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked.requestedPermissions.single())
        // The click only asks, so the flag stays off until the result arrives.
        assertFalse(DM.getBooleanPref(app, "background_location_updates"))
        // The grant is made on the shadow first, so a permission check inside the result handler
        // also sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(DM.getBooleanPref(app, "background_location_updates"))
    }

    @Test
    fun theFingerprintLockTurnsOffWhenItsPromptIsCancelled() {
        val lock = pref("fingerprint") as CheckBoxPreference
        lock.performClick()
        // The prompt appears some time after the click, so the test waits for it before answering.
        await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        await { !lock.isChecked }
        // Default true: the lock must be stored as off, not merely missing.
        assertFalse(DM.getBooleanPref(app, "fingerprint", true))
    }

    @Test
    fun sixQuickTapsOnTheVersionOpenTheDeveloperEntries() {
        val dev = pref("dev") as PreferenceCategory
        assertFalse(dev.isVisible)
        // The category is hidden at first; six clicks in a row on about reveal it and show the
        // toast.
        repeat(6) { pref("about").performClick() }
        assertTrue(dev.isVisible)
        assertEquals("Dev mode on", ShadowToast.getTextOfLatestToast())
        // The first entry of the revealed category starts DevSettingsActivity.
        dev.getPreference(0).performClick()
        assertEquals(DevSettingsActivity::class.java.name, AccountKit.nextStarted())
    }

    @Test
    fun theFaqOpensInTheBrowser() {
        // The FAQ is handed to the browser as an ACTION_VIEW intent with the page address as its
        // data.
        pref("faq").performClick()
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.ralrador.com/faq/", page.action to page.dataString)
    }
}
