// Stand-in for Instabug's view helper: dp to pixels.
package com.instabug.library.view;

import android.content.Context;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static int convertDpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
