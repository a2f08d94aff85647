// Stand-in for Instabug's ANR service locator.
package com.instabug.anr.di;

import com.instabug.anr.configuration.AnrConfigurationProvider;

public final class AnrServiceLocator {

    private static final AnrConfigurationProvider PROVIDER = new AnrConfigurationProvider();

    private AnrServiceLocator() {
    }

    public static AnrConfigurationProvider getAnrConfigurationProvider() {
        return PROVIDER;
    }
}
