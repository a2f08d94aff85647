/*
 * Runnable, posted to the main looper, that sets each recorded view back to the visibility it had
 * before the capture.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ViewVisibilityRestorer implements Runnable {
    final HashMap viewVisibilities;

    ViewVisibilityRestorer(HashMap viewVisibilities) {
        this.viewVisibilities = viewVisibilities;
    }

    /**
     * A null or empty map makes this a no-op, for example when no ignored view was found or hiding
     * failed. Stored values are boxed View visibility constants and are unboxed when applied.
     */
    @Override
    public void run() {
        // show the hidden views after capture
        if (viewVisibilities != null && viewVisibilities.size() != 0) {
            Set set = viewVisibilities.entrySet();
            Iterator iterator = set.iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                View view = (View) entry.getKey();
                view.setVisibility((Integer) entry.getValue());
            }
        }
    }
}
