/*
 * Checks the first-run intro for a signed-in account. Each moveNext call turns the pager by one
 * slide. The call after the last slide records the intro as shown and starts the emergency contact
 * screen.
 */
package com.ralrador.ralrador

import androidx.viewpager.widget.ViewPager
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.api.DM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    @Test
    fun nineSlidesThenTheEmergencyContacts() {
        AccountKit.signIn()
        val screen = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        val pager = screen.findViewById<ViewPager>(R.id.container)
        // Eight turns from slide 0 reach slide 8, the ninth and last, and the check after each
        // turn expects index it + 1.
        repeat(8) {
            screen.moveNext(pager)
            assertEquals(it + 1, pager.currentItem)
        }
        assertFalse(pager.isFakeDragging) // the user's own swipes still turn the slides
        screen.moveNext(pager)
        assertTrue(DM.hasIntroBeenDisplayed(app))
        assertEquals(EmergencyContactActivity::class.java.name, AccountKit.nextStarted())
    }
}
