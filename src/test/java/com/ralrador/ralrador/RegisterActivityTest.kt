/*
 * Tests the registration screen as it is reached from the log-in screen. open() follows the intent
 * started by the log-in screen's register button, and fill() sets the five form fields in a fixed
 * order. One test registers a new account and checks the screen that follows, the stored name and
 * the FCM token. The other checks the dialogs for an empty first name and for unequal passwords,
 * and that no screen starts.
 */
package com.ralrador.ralrador

import android.widget.EditText
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.AccountKit.await
import com.ralrador.ralrador.AccountKit.dialogText
import com.ralrador.ralrador.api.DM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private fun open(): RegisterActivity {
        AccountKit.up()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.buttonRegister).performClick()
        // Building from the recorded intent keeps whatever extras the log-in screen put on it.
        return Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * values are matched to the ids by position (first name, last name, email, password, repeat);
     * fewer than five throws IndexOutOfBoundsException.
     */
    private fun RegisterActivity.fill(vararg values: String) =
        listOf(R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextEmail, R.id.editTextPassword, R.id.editTextPassword2)
            .forEachIndexed { i, id -> findViewById<EditText>(id).setText(values[i]) }

    @Test
    fun registersAndGoesOnToTheFirstProfile() {
        val screen = open()
        screen.findViewById<android.view.View>(R.id.buttonLogIn).performClick()
        assertEquals(LoginActivity::class.java.name, AccountKit.nextStarted())
        // nanoTime makes the email new on each run.
        val email = "r${System.nanoTime()}@example.com"
        screen.fill("Rui", "Sousa", email, "pw123", "pw123")
        screen.findViewById<android.view.View>(R.id.imageButtonRegister).performClick()
        // The reply comes from the network, so the test runs the app until some activity has been
        // started.
        await { shadowOf(app).peekNextStartedActivity() != null }
        // A new account has no gender or home yet, so the profile screen follows.
        assertEquals(ProfileActivity::class.java.name, AccountKit.nextStarted())
        assertEquals("Rui Sousa", DM.getUserData(app).getString("full_name"))
        // Comparing with true makes a null token fail the assertion instead of throwing.
        assertEquals(DM.getFcmToken(app)?.isNotEmpty(), true)
    }

    @Test
    fun refusesAnEmptyFieldAndUnequalPasswords() {
        val screen = open()
        screen.fill("", "Sousa", "r@example.com", "pw123", "pw123")
        // Calls register directly, passing the button as its view argument.
        screen.register(screen.findViewById(R.id.imageButtonRegister))
        assertEquals(app.getString(R.string.please_enter_first_name), dialogText())
        screen.fill("Rui", "Sousa", "r@example.com", "pw123", "pw124")
        screen.register(screen.findViewById(R.id.imageButtonRegister))
        assertEquals(app.getString(R.string.passwords_dont_match), dialogText())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
