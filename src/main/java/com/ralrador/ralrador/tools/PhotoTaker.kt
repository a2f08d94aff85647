/*
 * Captures a camera photo and hands the caller a square crop of it. takeOne checks camera
 * permission, stores the callback and launches the capture intent; the launcher registered at
 * construction receives the result, reads the returned bitmap and passes its centered square to
 * the stored callback.
 */
package com.ralrador.ralrador.tools

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlin.math.min

class PhotoTaker(private val activity: AppCompatActivity) {

    private var requestingPermission = false

    private lateinit var currentCallback:(bitmap: Bitmap) -> Unit

    /**
     * registerForActivityResult must run before the activity is started, so PhotoTaker has to be
     * built while the activity is being created.
     */
    private val startTakePhotoResult: ActivityResultLauncher<Intent> = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            try {
                val bundle = intent?.extras!!
                // Without an output URI the capture intent returns only a small bitmap under
                // "data"; missing extras throw and end in the catch below.
                val photo = bundle.getParcelable<Parcelable>("data") as? Bitmap
                photo?.let {
                    val min = min(it.width, it.height)
                    currentCallback(cropCenterBitmap(photo, min))
                }
            } catch (e: Exception) {
                activity.logException(e)
                Log.e("PhotoTaker", "uri", e)
            }
        }
    }

    /**
     * For a 640x480 source with edge 480, the center is (320, 240), so left is 80 and top is 0,
     * giving the middle 480x480 square.
     */
    private fun cropCenterBitmap(src: Bitmap, edge: Int): Bitmap {
        val x = src.width / 2
        val y = src.height / 2
        val left = x - edge/2
        val top = y - edge/2
        return Bitmap.createBitmap(src, left, top, edge, edge)
    }

    @SuppressLint("QueryPermissionsNeeded")
    fun takeOne(callback: (bitmap: Bitmap) -> Unit): Boolean {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED) {
            // Without permission no photo is taken; the caller must call takeOne again after the
            // user grants it.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                MY_CAMERA_REQUEST_CODE
            )
            requestingPermission = false
            return false
        }

        currentCallback = callback
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startTakePhotoResult.launch(takePictureIntent)

        return false
    }

    companion object {
        private const val MY_CAMERA_REQUEST_CODE = 1487
    }
}
