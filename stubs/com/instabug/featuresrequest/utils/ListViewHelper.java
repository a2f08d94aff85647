// Stand-in for Instabug's list helper: redraws a list from its adapter.
package com.instabug.featuresrequest.utils;

import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

public final class ListViewHelper {

    private ListViewHelper() {
    }

    public static void refresh(@Nullable ListView list) {
        if (list != null && list.getAdapter() instanceof BaseAdapter) ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }
}
