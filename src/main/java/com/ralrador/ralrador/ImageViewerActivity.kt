/*
 * Shows a single image, loaded with Picasso from the URL passed in the intent extra
 * "3x_tip_image".
 */
package com.ralrador.ralrador

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import com.ralrador.ralrador.databinding.ActivityImageViewerBinding

/**
 * An Activity to display larger images
 */
class ImageViewerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val imageUrl = intent.getStringExtra("3x_tip_image")
        // Picasso downloads in the background and sets the image on imageViewTip once it has
        // loaded.
        Picasso.get().load(imageUrl).into(binding.imageViewTip)
    }
}
