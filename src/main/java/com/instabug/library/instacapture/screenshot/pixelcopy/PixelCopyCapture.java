/*
 * Builds the screenshot pipeline. A blank bitmap is allocated on an IO thread, then the ignored
 * views are hidden on the main thread. Next, a PixelCopy of the activity window into that bitmap
 * is requested with callbacks on a shared handler. Between steps a pair travels holding the bitmap
 * and a map from each hidden view to its earlier visibility, so the listener or the failure path
 * can put the views back. A successful copy gets dialog overlays drawn onto it. A failed copy is
 * recycled and then dropped by the last filter.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.instabug.library.diagnostics.IBGDiagnostics;

import io.reactivexport.Observable;
import io.reactivexport.ObservableEmitter;
import io.reactivexport.ObservableSource;
import io.reactivexport.android.schedulers.AndroidSchedulers;
import io.reactivexport.functions.Function;
import io.reactivexport.schedulers.Schedulers;

import java.util.HashMap;

public abstract class PixelCopyCapture {

    /**
     * View visibility is changed only on the main thread, while allocation and the copy request
     * run on IO scheduler threads. Neither the allocation step nor the per-bitmap copy step ever
     * completes, so the returned stream emits at most one bitmap, or an error, and never
     * completes. PixelCopy of a window needs API 26.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Observable capture(@NonNull Activity activity, @IdRes @Nullable int[] ignoredViews) {
        return Observable.create(new BitmapCaptureSubscriber(activity))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(bitmap -> hideIgnoredViews(activity, ignoredViews, (Bitmap) bitmap))
                .observeOn(Schedulers.io())
                .flatMap(toPixelCopyStep(activity))
                .filter(bitmap -> isNotRecycled((Bitmap) bitmap));
    }

    /**
     * Pairs the bitmap with the saved visibilities of the views it hid. On any failure the error
     * is reported and an empty map is paired instead, so the capture still goes ahead.
     */
    private static Pair hideIgnoredViews(Activity activity, int[] ignoredViews, Bitmap bitmap) throws Exception {
        try {
            HashMap hiddenViews = hideViews(activity, ignoredViews);
            return new Pair(bitmap, hiddenViews);
        } catch (OutOfMemoryError | Exception error) {
            // The diagnostic message is empty when the error carries no message of its own.
            String message = error.getMessage() != null ? "Something went wrong while hide Ignored Views " : "";
            IBGDiagnostics.reportNonFatal(error, message);
            return new Pair(bitmap, new HashMap());
        }
    }

    /**
     * Removes bitmaps that the listener recycled after a failed copy before emitting them.
     */
    private static boolean isNotRecycled(Bitmap bitmap) throws Exception {
        return !bitmap.isRecycled();
    }

    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Function toPixelCopyStep(@NonNull Activity activity) {
        return pair -> createPixelCopy(activity, (Pair) pair);
    }

    private static ObservableSource createPixelCopy(Activity activity, Pair pair) throws Exception {
        return Observable.create(emitter -> requestPixelCopy(pair, activity, emitter));
    }

    /**
     * PixelCopy.request returns at once. The result arrives later on the shared copy handler,
     * where PixelCopyListener restores the views and emits the bitmap.
     */
    private static void requestPixelCopy(Pair pair, Activity activity, ObservableEmitter emitter) throws Exception {
        Bitmap bitmap = (Bitmap) pair.first;
        HashMap viewVisibilities = (HashMap) pair.second;

        try {

            PixelCopy.request(activity.getWindow(), bitmap,
                    new PixelCopyListener(activity, bitmap, viewVisibilities, emitter),
                    PixelCopyThreads.getHandler());

        } catch (OutOfMemoryError | Exception error) {
            String message = error.getMessage() != null ? "Something went wrong while capturing " : "";
            IBGDiagnostics.reportNonFatal(error, message);
            // The listener never runs on this path, so the views hidden earlier are restored here.
            restoreVisibility(viewVisibilities);
            emitter.onError(error);
        }
    }

    /**
     * Restoring is posted to the main looper because its callers run on the copy handler thread or
     * on an IO thread, and views must be changed on the UI thread.
     */
    static void restoreVisibility(HashMap viewVisibilities) {
        new Handler(Looper.getMainLooper()).post(new ViewVisibilityRestorer(viewVisibilities));
    }

    /**
     * On success, dialogs are painted into this same bitmap, so the unused return value loses
     * nothing. Any other result recycles the bitmap.
     */
    static void handleCopyResult(Activity activity, int copyResult, Bitmap bitmap) {
        if (copyResult == PixelCopy.SUCCESS) {
            DialogOverlayRenderer.drawDialogs(activity, bitmap);
        } else {
            bitmap.recycle();
        }
    }

    /**
     * Records each found view's visibility before setting it to GONE, so those views are also left
     * out of the layout while the copy is taken. Ids that match no view in the activity are
     * skipped. A null activity or id array gives an empty map.
     */
    private static HashMap hideViews(@NonNull Activity activity, int[] ignoredViews) {
        HashMap viewVisibilities = new HashMap();
        if (activity == null) {
            return viewVisibilities;
        }
        if (ignoredViews != null) {
            for (int viewId : ignoredViews) {
                View view = activity.findViewById(viewId);
                if (view != null) {
                    viewVisibilities.put(view, view.getVisibility());
                    view.setVisibility(View.GONE);
                }
            }
        }
        return viewVisibilities;
    }
}
