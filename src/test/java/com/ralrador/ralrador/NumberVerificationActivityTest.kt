/*
 * Tests phone number verification, reached from the settings screen's verify_number preference.
 * verify and sendCode fill a field and call the activity's handler directly, passing that field as
 * the view. shown tells whether a layout is visible, which marks the step the screen is on. A
 * valid number moves the screen to the code layout. The code sent to that number finishes the
 * screen and stores the number, and a wrong code returns it to the number layout.
 */
package com.ralrador.ralrador

import android.view.View
import android.widget.EditText
import androidx.preference.Preference
import com.google.firebase.auth.PhoneAuthProvider
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.AccountKit.await
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Service
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NumberVerificationActivityTest {
    private lateinit var screen: NumberVerificationActivity

    private fun open() {
        AccountKit.signIn()
        val settings = Robolectric.buildActivity(RalraDorPreferencesActivity::class.java).setup().get()
        settings.settingsFragment.findPreference<Preference>("verify_number")!!.performClick()
        screen = Robolectric.buildActivity(NumberVerificationActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun shown(id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    private fun verify(number: String) {
        screen.findViewById<EditText>(R.id.editTextNumber).setText(number)
        screen.startNumberVerification(screen.findViewById(R.id.editTextNumber))
    }

    private fun sendCode(code: String) {
        screen.findViewById<EditText>(R.id.editTextCode).setText(code)
        screen.sendVerificationCode(screen.findViewById(R.id.editTextCode))
    }

    @Test
    fun verifiesTheNumberBySmsAndStoresIt() {
        open()
        verify("+351 912 345 678")
        await { shown(R.id.codeLayout) }
        // The sent code is looked up by the number without spaces, so the typed spaces must be
        // stripped before sending.
        sendCode(PhoneAuthProvider.lastCodeSentTo("+351912345678")!!)
        await { screen.isFinishing }
        assertEquals("+351912345678", DM.getNumber(app))
        // The profile read back from the server must now report the number as verified, with the
        // value 1.
        assertEquals(1, AccountKit.call(Service.PROFILE, HttpMethodType.GET, mapOf()).first.getJSONObject("data").getInt("verified"))
    }

    @Test
    fun namesTheNumberTypedWhenItIsNoneAndGoesBackOnAWrongCode() {
        open()
        verify("12")
        assertEquals(app.getString(R.string.number_not_valid, "12"), ShadowToast.getTextOfLatestToast())
        verify("+351912345670")
        await { shown(R.id.codeLayout) }
        // Picks whichever of two codes differs from the one sent, so the code is wrong whatever
        // was generated.
        sendCode(if (PhoneAuthProvider.lastCodeSentTo("+351912345670") == "000000") "000001" else "000000")
        await { shown(R.id.numberLayout) }
        assertEquals(app.getString(R.string.verification_error), ShadowToast.getTextOfLatestToast())
    }
}
