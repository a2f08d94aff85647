// Stand-in for Instabug's ANR configuration; no remote config turns it off here.
package com.instabug.anr.configuration;

public class AnrConfigurationProvider {

    public boolean isAnrEnabled() {
        return true;
    }
}
