package com.instabug.featuresrequest.ui.featuredetails;

import com.instabug.featuresrequest.models.FeatureToggle;

/**
 * Flips a toggle item's enabled flag, then refreshes the comments list through the adapter's
 * fragment.
 */
class FeatureToggleRunnable implements Runnable {
    final CommentsAdapter fragment;
    final FeatureToggle feature;

    FeatureToggleRunnable(CommentsAdapter fragment, FeatureToggle feature) {
        this.fragment = fragment;
        this.feature = feature;
    }

    @Override
    public void run() {
        feature.setEnabled(!feature.isEnabled());
        fragment.fragment.refreshCommentsList();
    }
}
