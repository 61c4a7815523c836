package com.valnetia.roamreaderunifiedapi.data;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the data a VAS pass gave.
public class VasData {
    private final String appName;
    private final String appId;
    private final String appData;

    public VasData(String appName, String appId, String appData) {
        this.appName = appName;
        this.appId = appId;
        this.appData = appData;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppData() {
        return appData;
    }
}
