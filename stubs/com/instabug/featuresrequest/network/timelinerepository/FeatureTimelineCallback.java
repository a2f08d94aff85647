// Stand-in for Instabug's timeline callback.
package com.instabug.featuresrequest.network.timelinerepository;

public interface FeatureTimelineCallback {

    void onSuccess(Object result);

    void onError(Throwable error);
}
