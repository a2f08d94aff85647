/*
 * Tests the password reset screen opened from the login screen's forgot-password button. open()
 * calls AccountKit.up() rather than a sign-in and builds the activity from the intent the button
 * started. send() fills the email field and calls submit with a view, as a click would.
 */
package com.ralrador.ralrador

import android.view.View
import android.widget.EditText
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.AccountKit.await
import com.ralrador.ralrador.AccountKit.dialogText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest {
    private fun open(): ForgotPasswordActivity {
        AccountKit.up()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.buttonForgotPassword).performClick()
        return Robolectric.buildActivity(ForgotPasswordActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun ForgotPasswordActivity.send(email: String) {
        findViewById<EditText>(R.id.editTextEmail).setText(email)
        submit(findViewById(R.id.editTextEmail))
    }

    @Test
    fun mailsTheResetLinkAndCloses() {
        val email = AccountKit.signIn().getString("email")
        val screen = open()
        screen.send(email)
        // The screen finishing is the signal of success, and the reset confirmation is then read
        // from the latest toast.
        await { screen.isFinishing }
        assertEquals("We have emailed your password reset link!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendsNothingWithoutAnAddressAndShowsTheRefusalOfAnUnknownOne() {
        val screen = open()
        screen.send(" ")
        // A blank address shows no dialog at all, so the first dialog that appears belongs to the
        // unknown address below.
        assertNull(ShadowDialog.getLatestDialog())
        // The nanoTime suffix makes an address that no account has been registered with.
        screen.send("nobody${System.nanoTime()}@example.com")
        await { ShadowDialog.getLatestDialog() != null }
        assertEquals("We can't find a user with that email address.", dialogText())
        // The refusal keeps the screen open so the user can correct the address.
        assertFalse(screen.isFinishing)
    }
}
