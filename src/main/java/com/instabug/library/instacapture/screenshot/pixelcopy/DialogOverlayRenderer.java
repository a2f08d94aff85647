/*
 * Paints dialog windows over a screenshot bitmap in place. For every root view marked as a dialog,
 * it dims the whole canvas by that window's dim amount and then draws the dialog's view at its
 * screen offset. The same bitmap object is returned. A failure while drawing is logged and leaves
 * whatever was already painted.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.instabug.library.instacapture.screenshot.FieldHelper;
import com.instabug.library.instacapture.screenshot.RootViewInfo;
import com.instabug.library.util.InstabugSDKLogger;

import java.util.List;

public abstract class DialogOverlayRenderer {

    @CheckResult
    public static Bitmap drawDialogs(@NonNull Activity activity, @NonNull Bitmap bitmap) {
        if (activity == null) {
            return bitmap;
        }
        List<RootViewInfo> rootViews = FieldHelper.getRootViews(activity, null);
        if (rootViews == null || rootViews.isEmpty()) {
            return bitmap;
        }

        try {
            Canvas canvas = new Canvas(bitmap);

            // Roots are painted in list order, so the dim layer of a later dialog also darkens any
            // dialog painted before it.
            for (RootViewInfo info : rootViews) {
                if (info.isDialog()) {
                    // draw dialog black overlay
                    int dimAmount = (int) (255 * info.getLayoutParams().dimAmount);
                    // Example: dimAmount 0.6 gives alpha (int)(255*0.6) = 153, a 60% black layer.
                    // A dimAmount of 0 gives a fully transparent colour that leaves the image
                    // unchanged.
                    int backgroundColor = Color.argb(dimAmount, 0, 0, 0);
                    canvas.drawColor(backgroundColor);
                    drawRootView(canvas, info);
                }
            }
        } catch (Exception e) {
            InstabugSDKLogger.e("IBG-Core", "Something went wrong while getting root views", e);
        }
        return bitmap;
    }

    private static void drawRootView(@NonNull Canvas canvas, @NonNull RootViewInfo rootView) {
        if (canvas == null || rootView == null) {
            return;
        }
        View view = rootView.getView();
        // A view that has not been laid out is skipped, but the dim layer drawn just before this
        // call stays on the bitmap.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // draw dialog view
        canvas.save();
        // The save and restore around the translate make the next dialog start again from the
        // canvas origin.
        canvas.translate(rootView.getRect().left, rootView.getRect().top);
        rootView.getView().draw(canvas);
        canvas.restore();
    }
}
