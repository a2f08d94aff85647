// Stand-in for Instabug's feature request statuses.
package com.instabug.featuresrequest.models;

public enum FeatureStatus {
    Open,
    Planned,
    InProgress,
    Completed,
    MaybeLater
}
