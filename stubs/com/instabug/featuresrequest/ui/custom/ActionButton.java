// Stand-in for Instabug's toolbar action: icon (or background), label and what a click runs.
package com.instabug.featuresrequest.ui.custom;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

public class ActionButton {

    final int icon;
    final int text;
    final Runnable onClick;
    final ActionButtonType type;

    public ActionButton(@DrawableRes int icon, @StringRes int text, Runnable onClick, ActionButtonType type) {
        this.icon = icon;
        this.text = text;
        this.onClick = onClick;
        this.type = type;
    }
}
