// Stand-in for Instabug's capture size: the activity window's size (the display's while it is not laid out).
package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

class CaptureSize {

    final int width;
    final int height;

    CaptureSize(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        width = decor.getWidth() > 0 ? decor.getWidth() : metrics.widthPixels;
        height = decor.getHeight() > 0 ? decor.getHeight() : metrics.heightPixels;
    }
}
