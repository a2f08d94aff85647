// Stand-in for Instabug's custom text placeholders: the app sets none, so the given default text is used.
package com.instabug.library.util;

import com.instabug.library.InstabugCustomTextPlaceHolder;

public final class PlaceHolderUtils {

    private PlaceHolderUtils() {
    }

    public static String getPlaceHolder(InstabugCustomTextPlaceHolder.Key key, String defaultValue) {
        return defaultValue;
    }
}
