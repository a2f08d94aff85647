// Stand-in for Instabug's feature-request settings: cache on, email required.
package com.instabug.featuresrequest.settings;

public final class FeatureRequestSettings {

    private static final FeatureRequestSettings INSTANCE = new FeatureRequestSettings();

    public static FeatureRequestSettings getInstance() {
        return INSTANCE;
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public boolean isEmailRequired() {
        return true;
    }
}
