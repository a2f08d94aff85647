// Stand-in for Instabug's snackbar: a Material snackbar with an optional close icon beside the text.
package com.instabug.featuresrequest.ui.custom;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.instabug.library.view.ViewUtils;

public class CustomSnackbar {

    private final Snackbar snackbar;

    private CustomSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public static CustomSnackbar make(View view, String text, int duration) {
        return new CustomSnackbar(Snackbar.make(view, text, duration));
    }

    public void setTextColor(int color) {
        snackbar.setTextColor(color);
    }

    public void setIconLeft(@DrawableRes int icon, int sizeDp) {
        setIcon(icon, sizeDp, true);
    }

    public void setIconRight(@DrawableRes int icon, int sizeDp) {
        setIcon(icon, sizeDp, false);
    }

    private void setIcon(int icon, int sizeDp, boolean left) {
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        Drawable drawable = ContextCompat.getDrawable(snackbar.getContext(), icon);
        if (text == null || drawable == null) return;
        int size = ViewUtils.convertDpToPx(snackbar.getContext(), sizeDp);
        drawable.setBounds(0, 0, size, size);
        text.setCompoundDrawables(left ? drawable : null, null, left ? null : drawable, null);
    }

    public void setDuration(int duration) {
        snackbar.setDuration(duration);
    }

    public View getView() {
        return snackbar.getView();
    }

    public void show() {
        snackbar.show();
    }
}
