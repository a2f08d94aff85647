// Stand-in for Instabug's feature vote sync: sends the cached, not yet synced votes to the feature-request backend.
package com.instabug.featuresrequest.network.service;

import com.instabug.featuresrequest.cache.FeatureRequestCache;
import com.instabug.featuresrequest.models.VoteAction;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONObject;

public class FeatureSyncService {

    private static final FeatureSyncService INSTANCE = new FeatureSyncService();

    public static FeatureSyncService getInstance() {
        return INSTANCE;
    }

    public void start() {
        PoolProvider.postIOTask(() -> {
            for (JSONObject vote : FeatureRequestCache.takeUnsynced()) {
                FeatureRequestService.getInstance().vote(vote.optLong("id"), VoteAction.valueOf(vote.optString("vote_state")));
            }
        });
    }
}
