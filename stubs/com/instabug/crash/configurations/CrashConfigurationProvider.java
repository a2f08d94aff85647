// Stand-in for Instabug's crash reporting configuration; no remote config turns it off here.
package com.instabug.crash.configurations;

public class CrashConfigurationProvider {

    public boolean isCrashReportingEnabled() {
        return true;
    }
}
