/*
 * Checks the email and password sign-in screen against a test backend started before each test. An
 * account registered with one password is refused with the server's message for a wrong password
 * and let in with the right one. After that the first-run profile screen opens.
 */
package com.ralrador.ralrador

import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun up() = TestBackend.start()

    @Test
    fun logsInWithTheRightPasswordOnly() {
        val email = TestBackend.register("secret").getString("email")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Fills both fields and taps the button. The same activity is reused, so the second call
        // overwrites the text of the first attempt.
        fun submit(password: String) {
            login.findViewById<EditText>(R.id.editTextEmail).setText(email)
            login.findViewById<EditText>(R.id.editTextPassword).setText(password)
            login.findViewById<View>(R.id.buttonLogin).performClick()
        }

        submit("wrong")
        // The refusal arrives asynchronously, so the test waits for the dialog before reading its
        // subtitle.
        TestBackend.waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("These credentials do not match our records.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogSubtitle).text.toString())
        assertFalse(DM.isLoggedIn(login))

        submit("secret")
        TestBackend.waitFor { login.isFinishing }
        assertTrue(DM.isLoggedIn(login))
        assertEquals(email, DM.getUserData(login).getString("email"))
        // A new account has no gender or home yet, so the first-run profile comes next.
        assertEquals(ProfileActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }
}
