/*
 * Builds a blurred, downscaled copy of an ImageView's drawing, e.g. for use as a soft shadow.
 */
package com.ralrador.ralrador.tools

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.widget.ImageView

object BlurShadow {
    /**
     * Draws the view through a scaling matrix, so width 400 and height 200 at scale 0.25 give a
     * 100×50 bitmap.
     */
    private fun getBitmapForView(view: ImageView, scale: Float, width: Int, height: Int): Bitmap {
        val shadowsBmp = Bitmap.createBitmap(
            (width * scale).toInt(),
            (height * scale).toInt(), Bitmap.Config.ARGB_8888
        )
        val shadowsCanvas = Canvas(shadowsBmp)
        val mat = Matrix()
        mat.preScale(scale, scale)
        shadowsCanvas.setMatrix(mat)
        view.draw(shadowsCanvas)
        return shadowsBmp
    }

    @Suppress("Deprecation")
    fun blur(view: ImageView, width: Int, height: Int, radius: Float): Bitmap? {
        val renderScript = RenderScript.create(view.context)
        // Blurring a quarter-size bitmap cuts the pixel count sixteenfold, and the smaller image
        // also spreads the blur wider once it is scaled back up.
        val scaleFactor = .25f
        val bmpBlurred = getBitmapForView(view, scaleFactor, width, height) ?: return null

        val input = Allocation.createFromBitmap(renderScript, bmpBlurred)
        val output = Allocation.createTyped(renderScript, input.type)
        val intrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        intrinsicBlur.setRadius(radius)
        intrinsicBlur.setInput(input)
        intrinsicBlur.forEach(output)
        // The result is written back into the source bitmap, which is returned, so no second
        // bitmap is allocated.
        output.copyTo(bmpBlurred)
        // All RenderScript objects are destroyed after each call, so none are kept between calls.
        input.destroy()
        output.destroy()
        intrinsicBlur.destroy()
        renderScript.destroy()
        return bmpBlurred
    }
}
