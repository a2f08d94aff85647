/*
 * Picasso transformation that cuts the centered square out of a bitmap and paints it as a circle
 * onto a new bitmap of that size. The shader supplies the pixels and the oval sets the round
 * outline.
 */
package com.ralrador.ralrador.tools

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

class CircleImageTransformation : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        // For a 200×100 source, size is 100, x is 50 and y is 0, which crops the middle 100 pixels
        // of the width.
        val size = Math.min(source.width, source.height)
        val x = (source.width - size) / 2.0F
        val y = (source.height - size) / 2.0F
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Shift the shader so the centered square of the source is drawn
        val matrix = Matrix()
        matrix.setTranslate(-x, -y)
        shader.setLocalMatrix(matrix)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = shader
        val output = Bitmap.createBitmap(size, size, source.config)
        val canvas = Canvas(output)
        canvas.drawOval(RectF(0.0f, 0.0f, size.toFloat(), size.toFloat()), paint)
        // Picasso expects the input to be recycled when a new bitmap is returned.
        source.recycle()
        return output
    }

    override fun key(): String {
        // A fixed key lets Picasso cache and reuse this transformation's result for a given
        // source.
        return "circleImageTransformation"
    }

    companion object
}
