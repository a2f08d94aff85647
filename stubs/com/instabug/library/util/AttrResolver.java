// Stand-in for Instabug's theme attribute helper: a colour attribute of the context's theme (0 when unset).
package com.instabug.library.util;

import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.core.content.ContextCompat;

public final class AttrResolver {

    private AttrResolver() {
    }

    public static int getColor(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
