// Stand-in for Instabug's features list view contract, as FeaturesListPresenter drives it.
package com.instabug.featuresrequest.ui.base.featureslist;

import androidx.annotation.StringRes;

import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.library.core.ui.BaseContract;

public interface FeaturesListView extends BaseContract.View {

    void setLoadingVisible(boolean visible);

    void resetItems();

    void clearItems();

    void showEmptyView();

    void showListView();

    void showNoFeatures();

    void showCachedFeatures();

    void showRefreshing();

    void showLoadMore();

    void hideLoadMore();

    void showLoadMoreFailed();

    void showErrorMessage(@StringRes int message);

    void notifyDataChanged();

    void showFeature(FeatureRequestUser feature);

    void openAddFeature();

    boolean isForceRefresh();
}
