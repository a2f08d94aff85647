// Stand-in for Instabug's feature-request helpers: features are fetched while the SDK is enabled.
package com.instabug.featuresrequest.utils;

import com.instabug.library.Instabug;

public final class FeatureRequestUtils {

    private FeatureRequestUtils() {
    }

    public static boolean canFetch() {
        return Instabug.isEnabled();
    }
}
