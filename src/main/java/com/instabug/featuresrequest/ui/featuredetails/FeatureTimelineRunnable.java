/*
 * Runs on the main thread with a loaded timeline. A null or empty list shows the no-comments
 * layout; otherwise it shows the items and then re-checks whether commenting and voting are
 * available.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import com.instabug.featuresrequest.models.FeaturesResult;

class FeatureTimelineRunnable implements Runnable {
    final FeatureDetailsPresenter presenter;
    final FeaturesResult timeline;
    FeatureTimelineRunnable(FeatureDetailsPresenter presenter, FeaturesResult timeline) {
        this.presenter = presenter;
        this.timeline = timeline;
    }

    @Override
    public void run() {
        if (presenter.view == null)
            return;

        if (timeline.getFeatures() == null || timeline.getFeatures().size() <= 0) {
            presenter.view.showNoCommentsLayout();
        } else {
            presenter.view.showComments(timeline);
            // This must follow showComments because it scans the list that showComments just
            // filled.
            presenter.view.updateAddCommentVisibility();
        }
    }
}
