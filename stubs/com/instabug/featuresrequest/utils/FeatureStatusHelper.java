// Stand-in for Instabug's status label: the status name, green when completed, else in the primary colour.
package com.instabug.featuresrequest.utils;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.instabug.featuresrequest.models.FeatureStatus;
import com.instabug.library.settings.SettingsManager;

public final class FeatureStatusHelper {

    private FeatureStatusHelper() {
    }

    /** The feature type does not change the label here. */
    public static void bindStatus(FeatureStatus status, int type, @Nullable TextView statusView, Context context) {
        if (statusView == null || status == null) return;
        statusView.setText(status.name());
        statusView.setTextColor(status == FeatureStatus.Completed ? Color.parseColor("#4CAF50") : SettingsManager.getInstance().getPrimaryColor());
    }
}
