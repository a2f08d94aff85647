// Stand-in for Instabug's read-more text: a long text shows its start and "more" until tapped, then all of it and "less".
package com.instabug.featuresrequest.utils;

import android.widget.TextView;

public final class ReadMoreHelper {

    static final int COLLAPSED_LENGTH = 120;

    public interface OnToggleListener {
        void onToggle(boolean expanded);
    }

    private ReadMoreHelper() {
    }

    public static void setupReadMore(TextView view, String text, String more, String less, boolean collapsed, OnToggleListener listener) {
        if (text.length() <= COLLAPSED_LENGTH) {
            view.setText(text);
            view.setOnClickListener(null);
            return;
        }
        view.setText(collapsed ? text.substring(0, COLLAPSED_LENGTH) + "… " + more : text + " " + less);
        view.setOnClickListener(v -> {
            listener.onToggle(collapsed);
            setupReadMore(view, text, more, less, !collapsed, listener);
        });
    }
}
