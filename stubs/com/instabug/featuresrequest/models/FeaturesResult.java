// Stand-in for Instabug's paged result: one page of features (or a feature's timeline) and whether more follow.
package com.instabug.featuresrequest.models;

import java.util.List;

public class FeaturesResult {

    private final List features;
    private final boolean hasNextPage;
    private final int page;

    public FeaturesResult(List features, boolean hasNextPage, int page) {
        this.features = features;
        this.hasNextPage = hasNextPage;
        this.page = page;
    }

    public List getFeatures() {
        return features;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    public int getPage() {
        return page;
    }
}
