/*
 * Drives PhotoTaker on a Robolectric AppCompatActivity. Without the camera permission, takeOne
 * returns false and requests the permission with code 1487. Once it is granted, takeOne launches
 * an image-capture intent and hands its callback the returned bitmap cropped to a centre square.
 */
package com.ralrador.ralrador.tools

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoTakerTest {
    @Test
    fun asksForTheCameraThenCropsThePhotoToACentreSquare() {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val taker = PhotoTaker(screen.get())
        val activity = screen.start().resume().get()
        var photo: Bitmap? = null
        assertFalse(taker.takeOne { photo = it })
        assertEquals(1487, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        taker.takeOne { photo = it }
        // Only the second call opens the camera.
        val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }.single { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        // The result is fed back with the shot as a bitmap under the data extra of the result
        // intent.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("data", shot))
        // A 640×480 shot has 480 as its short side, so the centre square comes out 480 by 480.
        assertEquals(480 to 480, photo!!.width to photo!!.height)
    }
}
