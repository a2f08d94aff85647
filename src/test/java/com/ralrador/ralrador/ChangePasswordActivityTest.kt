/*
 * Drives the change-password screen the way a user reaches it, through the password entry of the
 * settings screen, and checks both the dialogs it shows and the effect on the backend. open()
 * clicks that preference and builds the activity from the intent the click started, so the screen
 * gets whatever extras the settings screen sets. change() fills all three fields before calling
 * changePassword, and each test signs in first so the old password is known.
 */
package com.ralrador.ralrador

import android.widget.EditText
import androidx.preference.Preference
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.AccountKit.await
import com.ralrador.ralrador.AccountKit.dialogText
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Service
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest {
    private fun open(): ChangePasswordActivity {
        val settings = Robolectric.buildActivity(RalraDorPreferencesActivity::class.java).setup().get()
        settings.settingsFragment.findPreference<Preference>("password")!!.performClick()
        return Robolectric.buildActivity(ChangePasswordActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun ChangePasswordActivity.change(old: String, new: String, confirm: String) {
        mapOf(R.id.editTextOldPassword to old, R.id.editTextNewPassword to new, R.id.editTextConfirmPassword to confirm)
            .forEach { (id, text) -> findViewById<EditText>(id).setText(text) }
        // changePassword takes a View, the way a click handler does, so one of the screen's own
        // fields is passed as that view.
        changePassword(findViewById(R.id.editTextOldPassword))
    }

    @Test
    fun changesThePasswordOnTheBackend() {
        val email = AccountKit.signIn("old-pw").getString("email")
        val screen = open()
        screen.change("old-pw", "new-pw", "new-pw")
        await { runCatching { dialogText() }.getOrNull() == "Password changed" }
        // A login with the new password that answers 200 shows the backend stored the change, not
        // only that the screen reported success.
        val login = AccountKit.call(Service.LOGIN, HttpMethodType.POST, mapOf("email" to email, "password" to "new-pw"))
        assertEquals(200, login.second)
    }

    @Test
    fun refusesAnEmptyFieldUnequalPasswordsAndAWrongOldOne() {
        AccountKit.signIn("old-pw")
        val screen = open()
        screen.change("", "new-pw", "new-pw")
        // The empty old field and the mismatch are asserted at once, right after the call, while
        // the wrong old password is judged by the backend and its message is awaited.
        assertEquals(app.getString(R.string.enter_old_password), dialogText())
        screen.change("old-pw", "new-pw", "new-px")
        assertEquals(app.getString(R.string.passwords_dont_match), dialogText())
        screen.change("wrong", "new-pw", "new-pw")
        await { dialogText() == "The old password is incorrect." }
    }
}
