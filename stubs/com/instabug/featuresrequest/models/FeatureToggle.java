// Stand-in for Instabug's toggleable timeline item (a comment shown collapsed or expanded).
package com.instabug.featuresrequest.models;

public interface FeatureToggle {

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
