/*
 * Allocates a blank bitmap sized to the activity's capture area and emits it as the first item of
 * the screenshot stream. The pixel format depends on how much free memory the device reports.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.app.Activity;
import android.graphics.Bitmap;

import com.instabug.library.instacapture.utility.DeviceMemory;
import com.instabug.library.util.InstabugSDKLogger;

import io.reactivexport.ObservableEmitter;
import io.reactivexport.ObservableOnSubscribe;

class BitmapCaptureSubscriber implements ObservableOnSubscribe {

    final Activity activity;

    BitmapCaptureSubscriber(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void subscribe(ObservableEmitter emitter) {
        CaptureSize captureSize = new CaptureSize(activity);

        // Example: a 1080x2400 capture needs 1080*2400*4 = 10,368,000 bytes. If free memory is not
        // above that, RGB_565 at 2 bytes per pixel halves the need. The product is computed in
        // long so that large sizes cannot overflow int.
        try {
            // 4 bytes per pixel for ARGB_8888; fall back to RGB_565 when memory is short
            emitter.onNext((long) captureSize.width * captureSize.height * 4L < DeviceMemory.getFreeMemory(activity) ? Bitmap.createBitmap(captureSize.width, captureSize.height, Bitmap.Config.ARGB_8888) :
                    Bitmap.createBitmap(captureSize.width, captureSize.height, Bitmap.Config.RGB_565));

        } catch (IllegalArgumentException | OutOfMemoryError error) {
            InstabugSDKLogger.e("IBG-Core", "Something went wrong while capturing " + error.getMessage(), error);
            // A zero or negative size (IllegalArgumentException) or a failed allocation ends the
            // stream with this error. The subscriber never calls onComplete on either path, so
            // success yields one item and no completion.
            emitter.onError(error);
        }
    }
}
