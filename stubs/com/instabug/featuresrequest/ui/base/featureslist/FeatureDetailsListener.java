// Stand-in for Instabug's details-closed callback (the list refreshes after a vote on the details screen).
package com.instabug.featuresrequest.ui.base.featureslist;

public interface FeatureDetailsListener {

    void onDetailsDestroyed();
}
