// Stand-in for Instabug's features list model: the loaded pages of features and the next page to load (1 until the first page arrived).
package com.instabug.featuresrequest.ui.base;

import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.featuresrequest.models.FeaturesResult;

import java.util.ArrayList;
import java.util.List;

public class FeaturesListModel {

    private final List<FeatureRequestUser> features = new ArrayList<>();
    private int page = 1;
    private boolean hasMore = true;
    private boolean loading;

    public int getPage() {
        return page;
    }

    public int getCount() {
        return features.size();
    }

    public boolean hasMore() {
        return hasMore;
    }

    public FeatureRequestUser getFeatureAt(int position) {
        return features.get(position);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** A first page replaces what was loaded; later pages are appended. */
    public void addPage(FeaturesResult result) {
        if (result.getPage() == 1) features.clear();
        features.addAll(result.getFeatures());
        hasMore = result.hasNextPage();
        page = result.getPage() + 1;
        loading = false;
    }

    /** Takes over the state of a feature voted elsewhere. */
    public void replaceFeature(FeatureRequestUser feature) {
        for (int i = 0; i < features.size(); i++) {
            if (features.get(i).getId() == feature.getId()) features.set(i, feature);
        }
    }

    public void clear() {
        features.clear();
        page = 1;
        hasMore = true;
    }
}
