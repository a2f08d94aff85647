/*
 * Receives the asynchronous PixelCopy result for one capture. It finishes or discards the bitmap,
 * puts the hidden views back and passes the bitmap downstream.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.instabug.library.util.InstabugSDKLogger;

import io.reactivexport.ObservableEmitter;

import java.util.HashMap;

class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    final Activity activity;
    final Bitmap bitmap;
    final HashMap viewVisibilities;
    final ObservableEmitter emitter;

    PixelCopyListener(Activity activity, Bitmap bitmap, HashMap viewVisibilities, ObservableEmitter emitter) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.viewVisibilities = viewVisibilities;
        this.emitter = emitter;
    }

    /**
     * Runs on the shared copy handler thread. After a failed copy the bitmap is recycled but still
     * emitted, and the pipeline's isRecycled filter then drops it. Visibility restoring is posted
     * in both cases before the bitmap is emitted.
     */
    @Override
    public void onPixelCopyFinished(int copyResult) {
        if (copyResult == PixelCopy.SUCCESS) {
            PixelCopyCapture.handleCopyResult(activity, copyResult, bitmap);
        } else {
            InstabugSDKLogger.e("IBG-Core", "Something went wrong while capturing ");
            bitmap.recycle();
        }

        PixelCopyCapture.restoreVisibility(viewVisibilities);
        emitter.onNext(bitmap);
    }
}
