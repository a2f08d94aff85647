// Stand-in for Instabug's crashes service locator.
package com.instabug.crash.di;

import com.instabug.crash.configurations.CrashConfigurationProvider;

public final class CrashesServiceLocator {

    private static final CrashConfigurationProvider PROVIDER = new CrashConfigurationProvider();

    private CrashesServiceLocator() {
    }

    public static CrashConfigurationProvider getCrashConfigurationProvider() {
        return PROVIDER;
    }
}
