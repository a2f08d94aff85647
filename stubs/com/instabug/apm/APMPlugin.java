// Stand-in for Instabug's APM plugin: the plugin-wide lock session starts run under.
package com.instabug.apm;

public final class APMPlugin {

    public static final Object lock = new Object();

    private APMPlugin() {
    }
}
