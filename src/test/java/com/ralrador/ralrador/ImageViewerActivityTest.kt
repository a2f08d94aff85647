/*
 * Checks that showImageFullscreen, given the background image URL and a bare activity, starts
 * ImageViewerActivity. It then checks that the viewer loads that image into imageViewTip with a
 * height of 640 pixels. The viewer is built from the intent the helper started, so it receives the
 * URL exactly as the helper passes it.
 */
package com.ralrador.ralrador

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.AccountKit.await
import com.ralrador.ralrador.maps.showImageFullscreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageViewerActivityTest {
    @Test
    fun showsTheTipImageFullScreen() {
        AccountKit.up()
        showImageFullscreen(app.getString(R.string.background_url), Robolectric.buildActivity(Activity::class.java).get())
        val screen = Robolectric.buildActivity(ImageViewerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val image = screen.findViewById<ImageView>(R.id.imageViewTip)
        // The image loads later, so the drawable is awaited until it becomes a BitmapDrawable.
        await { image.drawable is BitmapDrawable }
        assertEquals(640, (image.drawable as BitmapDrawable).bitmap.height)
    }
}
