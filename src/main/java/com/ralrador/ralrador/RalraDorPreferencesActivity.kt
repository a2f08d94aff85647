/*
 * Shows the app's settings screen and keeps stored preference flags in step with system state. The
 * activity hosts a single SettingsFragment, which inflates the preference XML and wires click
 * handlers that open other screens, switch the app locale or open the FAQ page. The fragment also
 * listens for preference changes to start or stop background location updates, subscribe to
 * messaging topics and start a biometric prompt. On Android 10 and later, turning on background
 * location without the permission unchecks the box and asks for the permission; the permission
 * callback or the next onResume then restores the flag once it is granted. A stored fingerprint
 * flag stays on only if the prompt shown by promptEnableFingerprint ends without an error or a
 * failed attempt.
 */
package com.ralrador.ralrador

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.tools.addBackgroundNotification
import com.ralrador.ralrador.tools.openUrl
import java.util.concurrent.atomic.AtomicInteger

/**
 * Activity to present preferences
 */
class RalraDorPreferencesActivity : FragmentActivity() {
    /**
     * Created once with the activity and kept in this field so that promptEnableFingerprint can
     * reach the same fragment's fingerprint checkbox when it needs to uncheck it.
     */
    val settingsFragment = SettingsFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        // Each onCreate places this activity's own fragment instance in the R.id.settings
        // container, replacing anything already there.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, settingsFragment)
            .commit()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1 is handled here; results for any other code pass through to the
        // superclass and are otherwise ignored.
        if (requestCode == 1) {
            // An empty grantResults array means the request was interrupted, so only an explicit
            // grant of the first permission sets the flag; a denial leaves it as it was.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                DM.setBooleanPref(this, "background_location_updates", true)
            }
            return
        }
    }

    companion object

    class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Assigned in onCreatePreferences and stays null until then. Its setter is private, so
         * only the fragment can change it, while the activity reads it to uncheck the box.
         */
        var fingerPrintCheckbox: CheckBoxPreference? = null
            private set
        private val delay: Long = 500
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Counts consecutive taps on the about entry; versionClick resets it to zero once taps
         * pause for longer than delay.
         */
        private var counter = AtomicInteger(0)
        /**
         * Set when the permission dialog is launched from onSharedPreferenceChanged, so that the
         * next onResume checks the background permission once more.
         */
        private var checkBgPermission = false
        /**
         * Registered as a field initializer because a launcher has to be registered before the
         * fragment is created. The result writes the granted value straight into the flag, so a
         * denial keeps it false.
         */
        private val bgPermissions = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted: Boolean ->
            DM.setBooleanPref(requireContext(), "background_location_updates", granted)
            if (!granted) {
                // add notification
                activity?.let {
                    it.addBackgroundNotification()
                }
            }

        }

        /**
         * Simple method to toggle the dev mode preference. Initial statement will reset the counter once the preference
         * screen is idle for [delay] milliseconds. If the counter exceeds 5, toggle dev mode
         */
        private fun versionClick() {
            // Clears any pending reset from the previous tap, so only the reset scheduled by the
            // latest tap can run.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ counter.set(0) }, delay)
            // Example: six taps, each less than 500 ms after the one before, push the counter from
            // 1 to 6. The sixth tap is the first to pass the check, toggles dev_mode and sets the
            // counter back to 0, so a seventh quick tap starts a new count.
            if (counter.incrementAndGet() > 5) {
                // dev mode
                // toggle 5 clicks in a row only
                DM.togglePref(requireActivity(), "dev_mode", false)
                if (DM.getBooleanPref(requireContext(), "dev_mode")) {
                    Toast.makeText(requireContext(), "Dev mode on", Toast.LENGTH_SHORT).show()
                }
                else {
                    Toast.makeText(requireContext(), "Dev mode off", Toast.LENGTH_SHORT).show()
                }
                counter.set(0)
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val activity: FragmentActivity = requireActivity()

            // Must be set before addPreferencesFromResource so the inflated preferences read and
            // write this named file.
            preferenceManager.sharedPreferencesName = "com.ralrador.ralrador.prefs"
            // reset background location pref if permission is not granted when checked. turns the pref off if not granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Runs before inflation so that, when the permission was revoked outside the app,
                // the checkbox is created already unchecked.
                if (DM.getBooleanPref(activity, "background_location_updates", false)) {
                    val accessBg = Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    val permissionCheck = ContextCompat.checkSelfPermission(requireActivity(), accessBg)
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // turn pref off
                        DM.setBooleanPref(requireActivity(), "background_location_updates", false)
                    }
                }
            }
            addPreferencesFromResource(R.xml.preferences)
            // findPreference returns null when the key is missing, and the nullable cast keeps
            // that null. A preference of another type under this key would make the cast throw.
            fingerPrintCheckbox = findPreference<Preference?>("fingerprint") as CheckBoxPreference?
            val passwordPref: Preference? = findPreference("password")
            if (passwordPref != null) {
                passwordPref.setOnPreferenceClickListener {
                    startActivity(Intent(activity, ChangePasswordActivity::class.java))
                    true
                }
            }
            val emergencyContactsPref: Preference? = findPreference("emergency_contacts")
            emergencyContactsPref?.setOnPreferenceClickListener {
                startActivity(Intent(activity, EmergencyContactActivity::class.java))
                true
            }

            // Each locale entry applies its fixed language tag at once through AppCompatDelegate,
            // which may recreate activities to show the new language.
            val enLocale: Preference? = findPreference("en")
            enLocale?.setOnPreferenceClickListener {
                val appLocale : LocaleListCompat = LocaleListCompat.forLanguageTags("en")
                AppCompatDelegate.setApplicationLocales(appLocale)
                true
            }

            val frLocale: Preference? = findPreference("fr")
            frLocale?.setOnPreferenceClickListener {
                val appLocale : LocaleListCompat = LocaleListCompat.forLanguageTags("fr")
                AppCompatDelegate.setApplicationLocales(appLocale)
                true
            }

            val ptLocale: Preference? = findPreference("pt")
            ptLocale?.setOnPreferenceClickListener {
                val appLocale : LocaleListCompat = LocaleListCompat.forLanguageTags("pt")
                AppCompatDelegate.setApplicationLocales(appLocale)
                true
            }


            val devPrefs = findPreference<PreferenceCategory>("dev")
            // Shown only while dev_mode is stored as true; onSharedPreferenceChanged updates it
            // again when versionClick toggles the flag.
            devPrefs?.isVisible = DM.getBooleanPref(requireContext(), "dev_mode")
            val pipPref: Preference? = findPreference("pip")
            // Picture-in-picture is offered only on API 26 (O) and later.
            pipPref?.isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            val aboutPref = findPreference<Preference>("about")

            aboutPref?.summary = "Version 1.5.7 (73)"
            aboutPref?.setOnPreferenceClickListener {
                    versionClick()
                    true
            }

            val verifyPref = findPreference<Preference>("verify_number")
            verifyPref?.setOnPreferenceClickListener {
                startActivity(Intent(activity, NumberVerificationActivity::class.java))
                true
            }

            val logoutPref = findPreference<Preference>("logout")
            logoutPref?.setOnPreferenceClickListener {
                val logoutIntent = Intent(activity, EditProfileActivity::class.java)
                logoutIntent.putExtra("logout", true)
                startActivity(logoutIntent)
                // Finishing after startActivity removes the settings screen from the back stack,
                // so Back from the logout flow does not return here.
                activity.finish()
                true

            }

            val faq = findPreference<Preference>("faq")
            faq?.setOnPreferenceClickListener {
                activity.openUrl("https://www.ralrador.com/faq/")
                true
            }

            // Registered here and unregistered in onDestroy, so change callbacks reach the
            // fragment for as long as it exists.
            DM.getSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this)
        }

        override fun onDestroy() {
            super.onDestroy()
            DM.getSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onResume() {
            super.onResume()
            val activity: FragmentActivity = requireActivity()
            // check bg location permissions
            if (checkBgPermission) {
                checkBgPermission = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val accessBg = Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    val permissionCheck = ContextCompat.checkSelfPermission(activity, accessBg)
                    // Checks the box only when the user returns with the permission granted; a
                    // denial leaves the box unchecked as onSharedPreferenceChanged left it.
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        DM.setBooleanPref(activity, "background_location_updates", true)
                        val checkbox = findPreference<CheckBoxPreference?>("background_location_updates")
                        if (checkbox != null) {
                            checkbox.isChecked = true
                        }
                    }
                }
            }
        }

        override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
            // Copying the nullable activity into a local gives a stable, smart-cast value for
            // every branch below. When the fragment is detached, all handling is skipped.
            val activity: FragmentActivity? = activity // avoid IllegalStateException
            // handle background location privileges. need to stop location updates service to relaunch it with bgLocations on
            if (activity != null) {
            if ("background_location_updates" == key) {
                    // pref toggled
                    if (preferences?.getBoolean(key!!, true) == true) {
                        // run location updates for background locations
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            //start background location permissions
                            val accessBg = Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            val permissionCheck = ContextCompat.checkSelfPermission(activity, accessBg)
                            // Without the permission, the flag is forced to false and the box
                            // unchecked before the user answers. The launcher result or onResume
                            // later sets it back if the permission is granted.
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                // launch permissions dialog
                                bgPermissions.launch(accessBg)
                                // force uncheck
                                DM.setBooleanPref(activity, "background_location_updates", false)
                                val checkbox = findPreference<CheckBoxPreference?>("background_location_updates")
                                if (checkbox != null) {
                                    checkbox.isChecked = false
                                }
                                checkBgPermission = true
                            }
                        }
                        // Reached whenever the flag reads true, on every API level, after the
                        // permission handling above.
                        RalraDorApplication.getInstance(activity).requestBgLocationUpdates()
                    }
                    else {
                        // stop location updates
                        RalraDorApplication.getInstance(activity).removeBgLocationUpdates()
                    }
            }
            if ("fingerprint" == key) {
                // Only a switch to true starts a prompt; turning fingerprint off does nothing
                // here.
                if (preferences?.getBoolean(key!!, true) == true) {
                    // attempt fingerprint
                    if (activity is RalraDorPreferencesActivity) {
                        // The is check also smart-casts activity, so promptEnableFingerprint can
                        // be called on it directly.
                        activity.promptEnableFingerprint()
                    }
                }
            }
            if ("health" == key) {
                // The topic state is read through DM.getBooleanPref with a default of true, not
                // from the preferences argument.
                if (DM.getBooleanPref(activity, "health", true)) {
                    FirebaseMessaging.getInstance().subscribeToTopic("health")
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("health")
                }

            }
            if ("advisories" == key) {
                if (DM.getBooleanPref(activity, "advisories", true)) {
                    FirebaseMessaging.getInstance().subscribeToTopic("advisories")
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("advisories")
                }

            }

            if ("language" == key) {

                // The stored string is used as a language tag, with en used when no value is
                // stored.
                val appLocale : LocaleListCompat = LocaleListCompat.forLanguageTags(preferences?.getString((key!!), "en"))
                AppCompatDelegate.setApplicationLocales(appLocale)

            }

            if ("dev_mode" == key) {
                val devPrefs = findPreference<PreferenceCategory>("dev")
                devPrefs?.isVisible = DM.getBooleanPref(requireContext(), "dev_mode")
            }
            }
        }

    }

    fun promptEnableFingerprint() {
        // The authentication callbacks run on the main thread's executor, so no thread is left
        // behind by a call; UI changes stay wrapped in runOnUiThread.
        val executor = ContextCompat.getMainExecutor(this)
        // The fragment enables the preference before the prompt appears. Only the error and
        // failure callbacks turn it back off, so a successful scan leaves it on.
        val biometricPrompt = BiometricPrompt(
            this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Also called when the user taps the negative button or dismisses the prompt, so
                // cancelling turns the preference off as well.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    DM.setBooleanPref(this@RalraDorPreferencesActivity, "fingerprint", false)
                    runOnUiThread { settingsFragment.fingerPrintCheckbox?.isChecked = false }
                }

                // Called for every unrecognised scan while the prompt stays open; one failed
                // attempt is enough to turn the preference off.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    DM.setBooleanPref(this@RalraDorPreferencesActivity, "fingerprint", false)
                    runOnUiThread { settingsFragment.fingerPrintCheckbox?.isChecked = false }
                }
            })
        // A negative button text is required here because device-credential fallback is not
        // enabled; build() throws without it.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.enable_fingerprint))
            .setDescription(getString(R.string.cancel_alert_fingerprint))
            .setNegativeButtonText(getString(android.R.string.cancel))
            .build()
        try {
            biometricPrompt.authenticate(promptInfo)
        } catch (e: Exception) {
            // If the prompt cannot be shown, the exception is logged and the stored flag is turned
            // off.
            Log.w("Preferences", "Error setting up fingerprint", e)
            DM.setBooleanPref(this@RalraDorPreferencesActivity, "fingerprint", false)
        }
    }
}
