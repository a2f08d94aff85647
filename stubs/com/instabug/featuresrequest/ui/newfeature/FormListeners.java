// Stand-ins for NewFeatureFragment's form listeners (the SDK's de-lambda'd classes are missing): text watchers, focus styling, toolbar buttons.
package com.instabug.featuresrequest.ui.newfeature;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.settings.FeatureRequestSettings;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.AttrResolver;
import com.instabug.library.view.ViewUtils;

/** Submitting needs a title, and an email when one is required. */
class TitleTextWatcher implements TextWatcher {
    final NewFeatureFragment fragment;
    @Nullable
    final TextInputEditText title;
    @Nullable
    final TextInputEditText email;

    TitleTextWatcher(NewFeatureFragment fragment, @Nullable TextInputEditText title, @Nullable TextInputEditText email) {
        this.fragment = fragment;
        this.title = title;
        this.email = email;
    }

    static boolean canSubmit(@Nullable TextInputEditText title, @Nullable TextInputEditText email) {
        return !isBlank(title) && (!FeatureRequestSettings.getInstance().isEmailRequired() || !isBlank(email));
    }

    static boolean isBlank(@Nullable TextInputEditText field) {
        return field == null || field.getText() == null || field.getText().toString().trim().isEmpty();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!isBlank(title) && fragment.titleLayout != null && fragment.titleLayout.isErrorEnabled()) {
            fragment.setFieldError(false, fragment.titleLayout, fragment.titleUnderline, null);
        }
        fragment.updateSubmitButton(canSubmit(title, email));
    }
}

class EmailTextWatcher extends TitleTextWatcher {
    EmailTextWatcher(NewFeatureFragment fragment, @Nullable TextInputEditText title, @Nullable TextInputEditText email) {
        super(fragment, title, email);
    }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.updateSubmitButton(canSubmit(title, email));
    }
}

/** Name underline: 2dp in the primary colour while focused, else 1dp in the theme's underline colour. */
class NameFocusListener implements View.OnFocusChangeListener {
    final NewFeatureFragment fragment;

    NameFocusListener(NewFeatureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        View underline = fragment.nameUnderline;
        if (underline == null || fragment.getContext() == null) return;
        underline.getLayoutParams().height = ViewUtils.convertDpToPx(fragment.getContext(), hasFocus ? 2 : 1);
        underline.setBackgroundColor(hasFocus ? SettingsManager.getInstance().getPrimaryColor()
                : AttrResolver.getColor(fragment.getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color));
        underline.requestLayout();
    }
}

class SubmitButtonListener implements Runnable {
    final NewFeatureFragment fragment;

    SubmitButtonListener(NewFeatureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.presenter instanceof NewFeaturePresenter) ((NewFeaturePresenter) fragment.presenter).onSubmitClicked();
    }
}

class CloseButtonListener implements Runnable {
    final NewFeatureFragment fragment;

    CloseButtonListener(NewFeatureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.handleBack();
    }
}
