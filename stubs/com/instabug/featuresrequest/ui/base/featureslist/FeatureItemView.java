// Stand-in for Instabug's feature row view contract.
package com.instabug.featuresrequest.ui.base.featureslist;

import com.instabug.featuresrequest.models.FeatureRequestUser;

public interface FeatureItemView {

    void setTitle(String title);

    void setFeature(FeatureRequestUser feature);

    void setCommentCount(int count);

    void setVoteCount(int count);

    void setDate(long date);

    void setVoted(boolean voted);

    void bindVote(FeatureRequestUser feature);
}
