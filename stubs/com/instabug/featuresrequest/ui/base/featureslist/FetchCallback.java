// Stand-in for the list presenter's page callback: on the main thread, adds the page to the model and shows the list, or the error.
package com.instabug.featuresrequest.ui.base.featureslist;

import com.instabug.featuresrequest.models.FeaturesResult;
import com.instabug.featuresrequest.network.service.FeatureRequestService;
import com.instabug.featuresrequest.ui.base.FeaturesListModel;
import com.instabug.library.util.threading.PoolProvider;

class FetchCallback implements FeatureRequestService.Callback {

    final FeaturesListPresenter presenter;
    final boolean loadingIndicators;
    final FeaturesListModel model;

    FetchCallback(FeaturesListPresenter presenter, boolean loadingIndicators, FeaturesListModel model) {
        this.presenter = presenter;
        this.loadingIndicators = loadingIndicators;
        this.model = model;
    }

    @Override
    public void onSuccess(Object result) {
        PoolProvider.postMainThreadTask(() -> {
            model.addPage((FeaturesResult) result);
            FeaturesListView view = presenter.view;
            if (view == null) return;
            if (loadingIndicators) view.setLoadingVisible(false);
            view.hideLoadMore();
            if (model.getCount() == 0) {
                view.showEmptyView();
            } else {
                view.showListView();
                view.notifyDataChanged();
            }
        });
    }

    @Override
    public void onError(Throwable error) {
        PoolProvider.postMainThreadTask(() -> {
            model.setLoading(false);
            presenter.showError();
        });
    }
}
