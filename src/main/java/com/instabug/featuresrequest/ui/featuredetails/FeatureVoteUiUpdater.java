/*
 * Restyles the toolbar vote button from a feature's voted flag and vote count. It sets the count
 * text and arrow icon, then chooses stroke, fill, text color and icon tint by theme and voted
 * state. FeatureDetailsFragment posts it to the vote container, and it returns early when the
 * fragment is detached, being removed, without a context, or missing any vote view.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.view.ViewUtils;

class FeatureVoteUiUpdater implements Runnable {
    final FeatureDetailsFragment fragment;
    final FeatureRequestUser feature;
    FeatureVoteUiUpdater(FeatureDetailsFragment fragment, FeatureRequestUser feature) {
        this.fragment = fragment;
        this.feature = feature;
    }

    @Override
    public void run() {
        // The run is posted and may happen after the fragment leaves, so it stops before touching
        // resources that need a context.
        if (!fragment.isAdded() || fragment.isRemoving() || fragment.getContext() == null || fragment.voteContainer == null)
            return;

        TextView voteCountView = fragment.voteCountView;
        ImageView voteIcon = fragment.voteIcon;

        if (voteIcon == null || voteCountView == null)
            return;

        voteIcon.setImageResource(R.drawable.ibg_fr_ic_vote_arrow_white);

        // The container background must be a GradientDrawable; it is changed in place and set back
        // at the end.
        final GradientDrawable shapeDrawable = (GradientDrawable) fragment.voteContainer.getBackground();

        voteCountView.setText(fragment.getLocalizedString(R.string.feature_request_votes_count, feature.getVoteCount()));
        // Light theme: voted gets a white fill with primary-colored text and icon, and unvoted
        // gets a transparent fill with the stroke color resource and white text and icon. Other
        // themes: voted gets a primary fill with white text and icon, and unvoted gets a
        // transparent fill with primary stroke, text and icon.
        if (Instabug.getTheme() == InstabugColorTheme.InstabugColorThemeLight) {
            if (feature.isVoted()) {
                // The 2 dp stroke width is converted to pixels for the current display.
                shapeDrawable.setStroke(ViewUtils.convertDpToPx(fragment.getContext(), 2), ContextCompat.getColor(fragment.getContext(), android.R.color.white));
                shapeDrawable.setColor(ContextCompat.getColor(fragment.getContext(), android.R.color.white));
                voteCountView.setTextColor(SettingsManager.getInstance().getPrimaryColor());
                DrawableCompat.setTint(voteIcon.getDrawable(), SettingsManager.getInstance().getPrimaryColor());
            } else {
                shapeDrawable.setStroke(ViewUtils.convertDpToPx(fragment.getContext(), 2), ContextCompat.getColor(fragment.getContext(), R.color.ib_fr_toolbar_vote_btn_stroke_color));
                shapeDrawable.setColor(ContextCompat.getColor(fragment.getContext(), android.R.color.transparent));
                voteCountView.setTextColor(ContextCompat.getColor(fragment.getContext(), android.R.color.white));
                DrawableCompat.setTint(voteIcon.getDrawable(), ContextCompat.getColor(fragment.getContext(), android.R.color.white));
            }
        } else {
            if (feature.isVoted()) {
                shapeDrawable.setStroke(ViewUtils.convertDpToPx(fragment.getContext(), 2), SettingsManager.getInstance().getPrimaryColor());
                shapeDrawable.setColor(SettingsManager.getInstance().getPrimaryColor());
                voteCountView.setTextColor(ContextCompat.getColor(fragment.getContext(), android.R.color.white));
                DrawableCompat.setTint(voteIcon.getDrawable(), ContextCompat.getColor(fragment.getContext(), android.R.color.white));
            } else {
                shapeDrawable.setStroke(ViewUtils.convertDpToPx(fragment.getContext(), 2), SettingsManager.getInstance().getPrimaryColor());
                shapeDrawable.setColor(ContextCompat.getColor(fragment.getContext(), android.R.color.transparent));
                voteCountView.setTextColor(SettingsManager.getInstance().getPrimaryColor());
                DrawableCompat.setTint(voteIcon.getDrawable(), SettingsManager.getInstance().getPrimaryColor());
            }
        }
        // Sets the restyled background back on the container.
        if (fragment.voteContainer != null) {
            fragment.voteContainer.setBackground(shapeDrawable);
        }
    }
}
