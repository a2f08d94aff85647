/*
 * Flips a FeatureToggle's enabled flag and has the adapter's fragment refresh the comments list,
 * so running it twice restores the original state.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import com.instabug.featuresrequest.models.FeatureToggle;

class FeatureToggleRunnable implements Runnable {
    final CommentsAdapter adapter;
    final FeatureToggle feature;

    FeatureToggleRunnable(CommentsAdapter adapter, FeatureToggle feature) {
        this.adapter = adapter;
        this.feature = feature;
    }

    @Override
    public void run() {
        feature.setEnabled(!feature.isEnabled());
        adapter.fragment.refreshCommentsList();
    }
}
