/*
 * Drives the form for proposing a new feature: title, description, name and email inputs, a
 * toolbar submit action and a close action. initViews looks up the views, tints them with the
 * primary color and attaches focus and text listeners. It then builds a NewFeaturePresenter, which
 * later fills the email and name fields from saved values, and assigns it to the inherited
 * presenter field. The presenter uses getTitle and getValidEmail as validators: each either
 * returns the field's text or marks the field through setFieldError and moves focus there. Going
 * back with any typed text asks for confirmation through a reused AlertDialog, whose positive
 * button leaves the screen.
 */
package com.instabug.featuresrequest.ui.newfeature;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.ui.FeaturesRequestActivity;
import com.instabug.featuresrequest.ui.custom.ActionButton;
import com.instabug.featuresrequest.ui.custom.ActionButtonType;
import com.instabug.featuresrequest.ui.custom.BaseFeatureRequestFragment;
import com.instabug.featuresrequest.ui.custom.CustomSnackbar;
import com.instabug.featuresrequest.utils.TextInputColorUtils;
import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.AttrResolver;
import com.instabug.library.util.KeyboardUtils;
import com.instabug.library.util.LocaleHelper;
import com.instabug.library.util.PlaceHolderUtils;
import com.instabug.library.view.AlertDialog;
import com.instabug.library.view.ViewUtils;

/**
 * Acts as the presenter's NewFeatureView and as the listener of the close-confirmation dialog.
 * Every view field is nullable because it is only filled in initViews and a lookup may return
 * null, so each method checks before use.
 */
public class NewFeatureFragment extends BaseFeatureRequestFragment implements NewFeatureView, AlertDialog.OnAlertViewsClickListener {
    @Nullable
    private RelativeLayout rootLayout;
    @Nullable
    TextInputLayout titleLayout;
    @Nullable
    private TextInputLayout descriptionLayout;
    @Nullable
    private TextInputLayout nameLayout;
    @Nullable
    private TextInputLayout emailLayout;
    @Nullable
    TextInputEditText titleEditText;
    @Nullable
    private TextInputEditText descriptionEditText;
    @Nullable
    private TextInputEditText nameEditText;
    @Nullable
    TextInputEditText emailEditText;
    /**
     * The thin bars under the inputs are 1 dp when idle and 2 dp when focused; the focus handlers
     * and setFieldError recolor them.
     */
    @Nullable
    View titleUnderline;
    @Nullable
    private View descriptionUnderline;
    @Nullable
    View nameUnderline;
    @Nullable
    private View emailUnderline;
    @Nullable
    TextView bottomHintView;
    /**
     * Text view of the toolbar submit action, found in initViews by its string resource and
     * toggled by updateSubmitButton.
     */
    @Nullable
    private TextView positiveButton;
    /**
     * Created only on the first initViews and then reused, so a recreated view keeps the same
     * dialog and listener.
     */
    @Nullable
    private AlertDialog alertDialog;

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getTitle() {
        // Validates and reads in one call. A blank title (whitespace only, e.g. "  ") shows the
        // required-field error, moves focus to the title and returns null. A non-blank one, e.g. "
        // Dark mode ", clears the error and returns the untrimmed text. If the title views are not
        // bound, the method returns null and shows no error.
        if (titleEditText != null && titleUnderline != null) {
            if (titleEditText.getText() == null || titleEditText.getText().toString().trim().isEmpty()) {
                setFieldError(true, titleLayout, titleUnderline, getLocalizedString(R.string.feature_requests_new_err_msg_required));
                titleEditText.requestFocus();
            } else {
                setFieldError(false, titleLayout, titleUnderline, null);
                return titleEditText.getText().toString();
            }
        }
        return null;
    }

    @Override
    public void setHintRes(@StringRes int hintRes) {
    }

    /**
     * Focus handler for the title. When focused, the underline becomes 2 dp and takes the error
     * color if the layout has error mode on, otherwise the primary color. When focus is lost, the
     * tint goes back to primary and the underline to the 1 dp themed color, even while an error is
     * still set.
     */
    private void updateTitleUnderline(View view, boolean isFocused) {
        if (getContext() == null) {
            return;
        }
        View underline = titleUnderline;
        if (underline == null || titleLayout == null) {
            return;
        }

        if (isFocused) {
            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 2);
            // Error mode is read from the layout, which setFieldError switches, so a field that
            // failed validation keeps its error look when it is focused again.
            if (titleLayout.isErrorEnabled()) {
                TextInputColorUtils.applyColor(titleLayout, ContextCompat.getColor(getContext(),
                        R.color.ib_fr_add_comment_error));
                underline.setBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.ib_fr_add_comment_error));
            } else {
                TextInputColorUtils.applyColor(titleLayout, SettingsManager
                        .getInstance().getPrimaryColor());
                underline.setBackgroundColor(SettingsManager
                        .getInstance().getPrimaryColor());
            }
        } else {
            TextInputColorUtils.applyColor(titleLayout, SettingsManager
                    .getInstance().getPrimaryColor());
            underline.setBackgroundColor(AttrResolver.getColor(getContext(),
                    R.attr.ib_fr_add_comment_edit_text_underline_color));
            // The height is written into the existing layout params; the requestLayout call below
            // is what makes the new height take effect.
            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 1);
        }
        underline.requestLayout();
    }

    /**
     * Like the title variant, for the description; a null descriptionLayout is treated as "no error".
     */
    private void updateDescriptionUnderline(View view, boolean isFocused) {
        if (getContext() == null) {
            return;
        }
        View underline = descriptionUnderline;
        if (underline == null) {
            return;
        }

        if (isFocused) {
            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 2);
            if (descriptionLayout != null && descriptionLayout.isErrorEnabled()) {
                TextInputColorUtils.applyColor(descriptionLayout, ContextCompat.getColor(getContext(),
                        R.color.ib_fr_add_comment_error));
                underline.setBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.ib_fr_add_comment_error));
            } else {
                TextInputColorUtils.applyColor(descriptionLayout, SettingsManager
                        .getInstance().getPrimaryColor());
                underline.setBackgroundColor(SettingsManager
                        .getInstance().getPrimaryColor());
            }
        } else {
            TextInputColorUtils.applyColor(descriptionLayout, SettingsManager
                    .getInstance().getPrimaryColor());
            underline.setBackgroundColor(AttrResolver.getColor(getContext(),
                    R.attr.ib_fr_add_comment_edit_text_underline_color));
            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 1);
        }
        underline.requestLayout();
    }

    /**
     * Same focus styling for the email field, with one addition. Focusing email while it shows an
     * error turns on error mode for nameLayout; focusing it without an error turns that mode off.
     * Losing focus leaves nameLayout unchanged.
     */
    private void updateEmailUnderline(View view, boolean isFocused) {
        if (getContext() == null) {
            return;
        }
        View underline = emailUnderline;
        if (underline == null) {
            return;
        }

        if (isFocused) {
            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 2);
            if (emailLayout != null && emailLayout.isErrorEnabled()) {
                if (nameLayout != null) {
                    nameLayout.setErrorEnabled(true);
                }
                TextInputColorUtils.applyColor(emailLayout, ContextCompat.getColor(getContext(),
                        R.color.ib_fr_add_comment_error));
                underline.setBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.ib_fr_add_comment_error));
            } else {
                if (nameLayout != null) {
                    nameLayout.setErrorEnabled(false);
                }
                TextInputColorUtils.applyColor(emailLayout, SettingsManager
                        .getInstance().getPrimaryColor());
                underline.setBackgroundColor(SettingsManager
                        .getInstance().getPrimaryColor());
            }
        } else {
            TextInputColorUtils.applyColor(emailLayout, SettingsManager
                    .getInstance().getPrimaryColor());
            underline.setBackgroundColor(AttrResolver.getColor(getContext(),
                    R.attr.ib_fr_add_comment_edit_text_underline_color));
            underline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 1);
        }
        underline.requestLayout();
    }

    @Override
    protected void initViews(View view, @Nullable Bundle savedInstanceState) {
        // Built only when missing, so calling initViews again on the same instance keeps the one
        // dialog.
        if (alertDialog == null) {
            alertDialog = new AlertDialog();
            alertDialog.setMessage(getLocalizedString(R.string.feature_request_close_dialog_message));
            alertDialog.setOnAlertViewsClickListener(this);
        }

        rootLayout = view.findViewById(R.id.relativeLayout_new_feature);
        titleLayout = view.findViewById(R.id.input_layout_title);
        if (titleLayout != null) {
            // The asterisk marks the title as required, which matches the blank check in getTitle.
            titleLayout.setHint(getLocalizedString(R.string.feature_requests_new_title)+"*");
        }
        descriptionLayout = view.findViewById(R.id.input_layout_description);
        nameLayout = view.findViewById(R.id.name_text_input_layout);
        emailLayout = view.findViewById(R.id.email_text_input_layout);
        if (emailLayout != null) {
            // Starts marked as required; applyEmailRequirement further down rewrites this hint
            // from the setting.
            emailLayout.setHint(getLocalizedString(R.string.ib_email_label)+"*");
        }
        titleEditText = view.findViewById(R.id.input_title);
        descriptionEditText = view.findViewById(R.id.input_description);
        nameEditText = view.findViewById(R.id.input_name);
        emailEditText = view.findViewById(R.id.input_email);
        titleUnderline = view.findViewById(R.id.title_underline);
        descriptionUnderline = view.findViewById(R.id.description_underline);
        nameUnderline = view.findViewById(R.id.name_underline);
        emailUnderline = view.findViewById(R.id.email_underline);
        bottomHintView = view.findViewById(R.id.txtBottomHint);

        TextInputColorUtils.applyColor(titleLayout, SettingsManager
                .getInstance().getPrimaryColor());
        TextInputColorUtils.applyColor(descriptionLayout, SettingsManager
                .getInstance().getPrimaryColor());
        TextInputColorUtils.applyColor(nameLayout, SettingsManager
                .getInstance().getPrimaryColor());
        TextInputColorUtils.applyColor(emailLayout, SettingsManager
                .getInstance().getPrimaryColor());
        // The constructor posts a background read of the saved email and name, and the results
        // come back through setEmail and setName on the main thread. Creating the presenter only
        // after the lookups above means those fields are bound when the values arrive.
        NewFeaturePresenter newFeaturePresenter = new NewFeaturePresenter(this);
        // Listeners attach only to the edit texts found above, so this call has to follow the
        // lookups.
        registerListeners();
        // The hint snackbar appears only on a fresh start, not when state is being restored.
        if (savedInstanceState == null) {
            showToastAfterLayout();
        }
        // The submit action starts disabled with gray text.
        positiveButton = (TextView) getToolbarActionView(R.string.feature_requests_new_positive_button);
        updateSubmitButton(false);
        newFeaturePresenter.applyEmailRequirement();
        // The inherited presenter field is assigned last, so it is still unset during the calls
        // above.
        presenter = newFeaturePresenter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getValidEmail() {
        if (emailEditText != null && emailLayout != null && emailUnderline != null) {
            if (emailEditText.getText() != null && !emailEditText.getText().toString().trim().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches()) {
                // Clears the edit text's own error as well as the layout error handled by
                // setFieldError.
                emailEditText.setError(null);
                setFieldError(false, emailLayout, emailUnderline, null);
                return emailEditText.getText().toString();
            } else {
                setFieldError(true, emailLayout, emailUnderline, getLocalizedString(R.string.feature_request_str_add_comment_valid_email));
                emailEditText.requestFocus();
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Never returns null: unbound views or missing text give "".
        if (nameEditText != null && nameEditText.getText() != null) {
            return nameEditText.getText().toString();
        }
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        // As with the name, any missing view or text yields "".
        if (descriptionEditText != null) {
            return descriptionEditText.getText() == null ? "" : descriptionEditText.getText().toString();
        }
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEmail() {
        // Raw text with no validation. The presenter checks its length to decide whether an
        // optional email still has to pass getValidEmail.
        if (emailEditText != null && emailEditText.getText() != null) {
            return emailEditText.getText().toString();
        }
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(String name) {
        if (nameEditText != null) {
            nameEditText.setText(name);
        }
    }

    /**
     * update enablement status of the submit button. This method is used to disable/enable the
     * submit button according to the configured fields.
     *
     * @param isEnabled the current enablement status of the submit button.
     */
    void updateSubmitButton(Boolean isEnabled) {

        // Has no effect until initViews has looked up positiveButton.
        if (positiveButton != null) {
            if (isEnabled) {
                positiveButton.setEnabled(true);
                positiveButton.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                positiveButton.setEnabled(false);
                positiveButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        }

    }

    /**
     * add the submit button to the toolbar actions.
     */
    @Override
    protected void addSubmitButton() {
        // Registers the text action, whose click listener holds this fragment. initViews later
        // fetches this action's view by the same string resource so it can toggle it.
        ActionButton submitButton = new ActionButton(R.drawable.ibg_fr_shape_add_feat_button,
                R.string.feature_requests_new_positive_button, new SubmitButtonListener(this), ActionButtonType.TEXT);
        toolbarActionButtons.add(submitButton);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEmail(String email) {
        if (emailEditText != null) {
            emailEditText.setText(email);
        }
    }

    @Override
    public void setEmailRequired(boolean required) {
        if (emailLayout != null) {
            // Only the hint changes here; the presenter decides whether the email is actually
            // checked, using the setting and the typed length.
            String emailLabel = getLocalizedString(R.string.ib_email_label);
            emailLayout.setHint(required ? emailLabel+"*" : emailLabel);
        }
    }

    /**
     * Shared by both validators. With show set, it turns on error mode, sets the message and
     * paints the layout and underline in the error color. Otherwise it restores the primary tint
     * and clears the message, gives the underline the primary color if the edit text has focus and
     * the themed idle color if not, and turns error mode off last. The underline height is never
     * changed here. It does nothing without a context or when either view is null.
     */
    final void setFieldError(boolean show, @Nullable TextInputLayout layout, @Nullable View underline, @Nullable String errorMessage) {
        if (getContext() == null) {
            return;
        }
        if (layout == null || underline == null) {
            return;
        }

        if (show) {
            layout.setErrorEnabled(true);
            layout.setError(errorMessage);
            TextInputColorUtils.applyColor(layout, ContextCompat.getColor(getContext(),
                    R.color.ib_fr_add_comment_error));
            underline.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
        } else {
            TextInputColorUtils.applyColor(layout, SettingsManager
                    .getInstance().getPrimaryColor());
            layout.setError(null);
            int underlineColor = layout.getEditText() != null && layout.getEditText().isFocused() ? SettingsManager
                    .getInstance().getPrimaryColor() : AttrResolver.getColor(getContext(),
                    R.attr.ib_fr_add_comment_edit_text_underline_color);
            underline.setBackgroundColor(underlineColor);
            layout.setErrorEnabled(false);
        }
    }

    private void registerListeners() {
        // Local copies are handed to both watchers below, and either copy may be null.
        TextInputEditText titleEditText = this.titleEditText;
        TextInputEditText emailEditText = this.emailEditText;

        if (titleEditText != null) {
            titleEditText.setOnFocusChangeListener((v, hasFocus) -> updateTitleUnderline(v, hasFocus));
            // Both the title watcher and the email watcher receive both edit texts, so each can
            // look at the other field.
            titleEditText.addTextChangedListener(new TitleTextWatcher(this, titleEditText, emailEditText));
        }

        if (descriptionEditText != null) {
            descriptionEditText.setOnFocusChangeListener((v, hasFocus) -> updateDescriptionUnderline(v, hasFocus));
        }

        if (nameEditText != null) {
            // The name field uses a separate focus listener class instead of a method of this
            // fragment.
            nameEditText.setOnFocusChangeListener(new NameFocusListener(this));
        }

        if (emailEditText != null) {
            emailEditText.setOnFocusChangeListener((v, hasFocus) -> updateEmailUnderline(v, hasFocus));
            emailEditText.addTextChangedListener(new EmailTextWatcher(this, titleEditText, emailEditText));
        }
    }

    /**
     * handle back button click
     */
    public void handleBack() {
        // Any non-empty field, even one holding only a space, brings up the close dialog;
        // otherwise the activity's back handling runs directly.
        if (hasInput()) {
            showCloseDialog();

        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private boolean hasInput() {
        // Returns false whenever any of the four edit texts is unbound, even if the others hold
        // text. Otherwise it returns true if at least one field has length above zero, with no
        // trimming.
        return titleEditText != null && descriptionEditText != null && nameEditText != null && emailEditText != null &&
                (titleEditText.getText() != null && !titleEditText.getText().toString().isEmpty() ||
                        descriptionEditText.getText() != null && !descriptionEditText.getText().toString().isEmpty() ||
                        nameEditText.getText() != null && !nameEditText.getText().toString().isEmpty() ||
                        emailEditText.getText() != null && !emailEditText.getText().toString().isEmpty());
    }

    /**
     * show a toast with the new feature hint message.
     */
    private void showToast() {
        if (getContext() == null) {
            return;
        }
        // A custom placeholder text replaces the default hint when one is set; the localized
        // string is used when the result is null.
        String toastMessage = PlaceHolderUtils.getPlaceHolder(
                InstabugCustomTextPlaceHolder.Key.FEATURES_REQUEST_ADD_FEATURE_TOAST,
                getLocalizedString(R.string.feature_requests_new_toast_message));

        // Created with duration 0, which the setDuration call below overrides to 3000 ms.
        CustomSnackbar customSnackbar = CustomSnackbar.make(rootLayout,
                toastMessage == null ? getLocalizedString(R.string.feature_requests_new_toast_message) : toastMessage,
                0);
        customSnackbar.setTextColor(Color.WHITE);

        // In right-to-left locales the close icon goes on the left, so it stays at the end of the
        // text.
        if (LocaleHelper.isRTL(getContext())) {
            customSnackbar.setIconLeft(R.drawable.ibg_core_ic_close, 24);
        } else {
            customSnackbar.setIconRight(R.drawable.ibg_core_ic_close, 24);
        }

        customSnackbar.setDuration(3000);
        View snackbarView = customSnackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.ib_fr_new_feature_toast_bg));
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        // The snackbar is shown only if its layout contains the text view; otherwise nothing
        // appears.
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
            customSnackbar.show();
        }

    }

    private void showToastAfterLayout() {
        if (rootView == null) {
            return;
        }
        // Posting to rootView queues showToast behind the current main-thread work, so it runs
        // once the hierarchy built in initViews is in place; rootLayout is its anchor.
        rootView.post(this::showToast);
    }

    /**
     * show the close confirmation dialog.
     */
    public void showCloseDialog() {
        if (alertDialog != null && getActivity() != null && getFragmentManager() != null) {
            // Shown through the activity's platform fragment manager under the tag "alert"; a
            // detached fragment shows nothing.
            alertDialog.show(getActivity().getFragmentManager(), "alert");
        }
    }

    /**
     * implement onStop to hide the keyboard as soon as the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            KeyboardUtils.hide(getActivity());
        }
    }

    /**
     * close the fragment.
     */
    @Override
    public void dismissScreen() {
        // The host must be a FeaturesRequestActivity, because the cast throws for any other
        // activity.
        if (getActivity() != null) {
            ((FeaturesRequestActivity) getActivity()).dismissNewFeature();
        }
    }

    /**
     * The presenter calls this right after saving the email and name, before the request is sent.
     */
    @Override
    public void showFeatureList() {
        if (getActivity() != null) {
            ((FeaturesRequestActivity) getActivity()).showFeatures();
        }
    }

    /**
     * shows success message.
     */
    @Override
    public void showSuccessState() {
        // SubmitSuccessRunnable calls this, then dismissScreen.
        if (getActivity() != null) {
            ((FeaturesRequestActivity) getActivity()).showSuccess();
        }
    }

    /**
     * Implement button in alert dialog
     */
    @Override
    public void onPositiveButtonClicked() {
        // Back is triggered before the dialog is dismissed. Both steps need the activity, so a
        // detached fragment ignores the click.
        if (alertDialog != null && getActivity() != null) {
            getActivity().onBackPressed();
            alertDialog.dismiss();
        }
    }

    /**
     * Implement button in alert dialog
     *
     * @param view the clickable views
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * get the layout resource file.
     *
     * @return layout resource file.
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.ib_fr_new_feature_fragment;
    }

    @Override
    protected String getToolbarTitle() {
        return getLocalizedString(R.string.feature_requests_new_appbar_title);
    }

    @Override
    protected ActionButton getToolbarAction() {
        // The close icon action, whose listener holds this fragment.
        return new ActionButton(R.drawable.ibg_core_ic_close, R.string.close ,new CloseButtonListener(this), ActionButtonType.ICON);
    }

}
