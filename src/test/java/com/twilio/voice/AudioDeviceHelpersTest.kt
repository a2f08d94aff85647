/*
 * Checks that AudioDeviceHelpers' readRenderData and writeCaptureData throw NullPointerException
 * with a message that names the null argument.
 */
package com.twilio.voice

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioDeviceHelpersTest {

    @Test
    fun nullArgumentsAreRejectedByNameBeforeTheContextIsUsed() {
        val byteBuffer = assertThrows(NullPointerException::class.java) { AudioDeviceHelpers.readRenderData(AudioDeviceProxy(), null) }
        assertEquals("byteBuffer must not be null", byteBuffer.message)
        // The four-byte buffer is valid, so the message can only concern the null context.
        val context = assertThrows(NullPointerException::class.java) { AudioDeviceHelpers.writeCaptureData(null, ByteBuffer.allocate(4)) }
        assertEquals("audioDeviceContext must not be null", context.message)
    }
}
