// Stand-in for the list presenter's vote-bus subscriber: a feature voted on any screen replaces its row, then the list is redrawn.
package com.instabug.featuresrequest.ui.base.featureslist;

import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.library.util.threading.PoolProvider;

import io.reactivexport.functions.Consumer;

class VoteEventSubscriber implements Consumer<Object> {

    final FeaturesListPresenter presenter;

    VoteEventSubscriber(FeaturesListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void accept(Object event) {
        if (!(event instanceof FeatureRequestUser)) return;
        PoolProvider.postMainThreadTask(() -> {
            presenter.model.replaceFeature((FeatureRequestUser) event);
            if (presenter.view != null) presenter.view.notifyDataChanged();
        });
    }
}
