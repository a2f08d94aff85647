// Stand-in for Instabug's core session model: id, device, OS, app version, start time and session version ("V2"/"V3").
package com.instabug.library.model.common;

public class Session {

    private final String id;
    private final String deviceModel;
    private final String os;
    private final String appVersion;
    private final String uuid;
    private final long startTimestampMicros;
    private final long startNanoTime;
    private final String version;

    public Session(String id, String deviceModel, String os, String appVersion, String uuid,
                   long startTimestampMicros, long startNanoTime, String version) {
        this.id = id;
        this.deviceModel = deviceModel;
        this.os = os;
        this.appVersion = appVersion;
        this.uuid = uuid;
        this.startTimestampMicros = startTimestampMicros;
        this.startNanoTime = startNanoTime;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOs() {
        return os;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getUuid() {
        return uuid;
    }

    public long getStartTimestampMicros() {
        return startTimestampMicros;
    }

    public long getStartNanoTime() {
        return startNanoTime;
    }

    public String getVersion() {
        return version;
    }
}
