// Stand-in for Instabug's status-change timeline item.
package com.instabug.featuresrequest.models;

public class FeatureStatusChange extends FeatureTimelineItem {

    private final FeatureStatus status;

    public FeatureStatusChange(FeatureStatus status, long date) {
        super(null, status.name(), date);
        this.status = status;
    }

    public FeatureStatus getStatus() {
        return status;
    }
}
