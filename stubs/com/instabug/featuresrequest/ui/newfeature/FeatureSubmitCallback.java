// Stand-in for the new-feature submit callback: on success, the success state is shown and the screen closed on the main thread.
package com.instabug.featuresrequest.ui.newfeature;

import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.featuresrequest.network.service.FeatureRequestService;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

class FeatureSubmitCallback implements FeatureRequestService.Callback {

    final NewFeaturePresenter presenter;
    final FeatureRequestUser feature;

    FeatureSubmitCallback(NewFeaturePresenter presenter, FeatureRequestUser feature) {
        this.presenter = presenter;
        this.feature = feature;
    }

    @Override
    public void onSuccess(Object result) {
        PoolProvider.postMainThreadTask(new SubmitSuccessRunnable(this));
    }

    @Override
    public void onError(Throwable error) {
        InstabugSDKLogger.e("IBG-FR", "Submitting the feature request failed", error);
    }
}
