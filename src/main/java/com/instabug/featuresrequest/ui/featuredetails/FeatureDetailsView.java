/*
 * The calls the details presenter and its runnables make on the screen: vote refresh, back
 * navigation, and showing timeline items or the empty state.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import com.instabug.featuresrequest.models.FeatureRequestUser;
import com.instabug.featuresrequest.models.FeaturesResult;
import com.instabug.library.core.ui.BaseContract;

public interface FeatureDetailsView extends BaseContract.View {

    void onVoteChanged(FeatureRequestUser feature);

    void goBack();

    void showNoCommentsLayout();

    void updateAddCommentVisibility();

    void refreshCommentsList();

    void showComments(FeaturesResult comments);
}
