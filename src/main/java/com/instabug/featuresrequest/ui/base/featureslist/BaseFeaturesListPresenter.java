package com.instabug.featuresrequest.ui.base.featureslist;

import com.instabug.featuresrequest.ui.base.FeaturesListModel;

/**
 * Adds nothing to FeaturesListPresenter; concrete list presenters extend this and supply the
 * abstract parts.
 */
public abstract class BaseFeaturesListPresenter extends FeaturesListPresenter {
    /**
     * Initialize the presenter
     *
     * @param view            View UI that uses the presenter
     * @param model           An implementation of {@link FeaturesListModel} that is used to hold data
     * @param forceNetFetches should always fetch from network
     */
    public BaseFeaturesListPresenter(FeaturesListView view, FeaturesListModel model, boolean forceNetFetches) {
        // Triggers the initial page load and vote subscription.
        super(view, model, forceNetFetches);
    }
}
