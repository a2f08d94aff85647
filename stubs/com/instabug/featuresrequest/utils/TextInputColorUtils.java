// Stand-in for Instabug's text field tinting: the box stroke and hint take the colour.
package com.instabug.featuresrequest.utils;

import android.content.res.ColorStateList;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

public final class TextInputColorUtils {

    private TextInputColorUtils() {
    }

    public static void applyColor(@Nullable TextInputLayout layout, int color) {
        if (layout == null) return;
        layout.setBoxStrokeColor(color);
        layout.setHintTextColor(ColorStateList.valueOf(color));
    }
}
