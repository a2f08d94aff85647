// Stand-in for Instabug's timeline repository: a feature's comments and status changes from the feature-request backend.
package com.instabug.featuresrequest.network.timelinerepository;

import com.instabug.featuresrequest.models.FeaturesResult;
import com.instabug.featuresrequest.network.service.FeatureRequestService;

public class FeatureTimelineRepository {

    private static final FeatureTimelineRepository INSTANCE = new FeatureTimelineRepository();

    public static FeatureTimelineRepository getInstance() {
        return INSTANCE;
    }

    public void fetch(long featureId, FeatureTimelineCallback callback) {
        callback.onSuccess(new FeaturesResult(FeatureRequestService.getInstance().getTimeline(featureId), false, 1));
    }
}
