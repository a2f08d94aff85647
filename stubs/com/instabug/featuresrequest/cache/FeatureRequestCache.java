// Stand-in for Instabug's feature request cache: the latest saved state of each feature, until its vote is synced.
package com.instabug.featuresrequest.cache;

import com.instabug.featuresrequest.models.FeatureRequestUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FeatureRequestCache {

    private static final Map<Long, JSONObject> saved = new LinkedHashMap<>();

    private FeatureRequestCache() {
    }

    public static synchronized void save(FeatureRequestUser feature) throws JSONException {
        saved.put(feature.getId(), feature.toJson());
    }

    /** Hands out the saved features and forgets them. */
    public static synchronized List<JSONObject> takeUnsynced() {
        List<JSONObject> unsynced = new ArrayList<>(saved.values());
        saved.clear();
        return unsynced;
    }
}
