/*
 * Two build-level checks. Validation.isValidEmail accepts the minimal "a@b" but rejects an empty
 * string, a leading space, a missing part before or after the "@", and input with no "@" at all.
 * DevicePreferences must return the same deviceId from two separate instances on one context, and
 * the app name resource must match.
 */
package com.ralrador.ralrador

import com.ralrador.ralrador.api.DevicePreferences
import com.ralrador.ralrador.tools.Validation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildTest {

    @Test
    fun emailValidationRejectsMalformedAddresses() {
        assertTrue(Validation.isValidEmail("a@b"))
        // Each input is passed as the assertion message, so a failure names the address that
        // slipped through.
        listOf("", " a@b", "@ab", "ab@", "ab", "abc").forEach { assertFalse(it, Validation.isValidEmail(it)) }
    }

    @Test
    fun deviceIdIsGeneratedOnceAndKept() {
        val context = RuntimeEnvironment.getApplication()
        val id = DevicePreferences(context).deviceId
        assertEquals(id, DevicePreferences(context).deviceId)
        assertEquals(context.getString(R.string.app_name), "RalraDor")
    }
}
