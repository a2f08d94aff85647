// Stand-in for the details screen's read-more listener: keeps the description's expanded state.
package com.instabug.featuresrequest.ui.featuredetails;

import com.instabug.featuresrequest.utils.ReadMoreHelper;

class ReadMoreListener implements ReadMoreHelper.OnToggleListener {

    final FeatureDetailsFragment fragment;

    ReadMoreListener(FeatureDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onToggle(boolean expanded) {
        fragment.expanded = expanded;
    }
}
