// Stand-in for Instabug's date formatting: the user's date format.
package com.instabug.featuresrequest.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(Context context, long millis) {
        return DateFormat.getDateFormat(context).format(new Date(millis));
    }
}
