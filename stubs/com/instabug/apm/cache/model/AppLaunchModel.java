// Stand-in for Instabug's app launch record: the launch type id ("cold", "warm", "hot"), when it started and how long it took.
package com.instabug.apm.cache.model;

public class AppLaunchModel {

    private final String launchId;
    private final long startTimeMillis;
    private final long durationMicros;

    public AppLaunchModel(String launchId, long startTimeMillis, long durationMicros) {
        this.launchId = launchId;
        this.startTimeMillis = startTimeMillis;
        this.durationMicros = durationMicros;
    }

    public String getLaunchId() {
        return launchId;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }
}
