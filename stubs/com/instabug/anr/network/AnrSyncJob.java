// Stand-in for Instabug's ANR sync job: there is no Instabug backend here, so stored ANRs stay where they are.
package com.instabug.anr.network;

import com.instabug.library.InstabugNetworkJob;
import com.instabug.library.util.InstabugSDKLogger;

public final class AnrSyncJob extends InstabugNetworkJob {

    private static final AnrSyncJob INSTANCE = new AnrSyncJob();

    public static AnrSyncJob getInstance() {
        return INSTANCE;
    }

    @Override
    protected void run() {
        InstabugSDKLogger.d("IBG-CR", "ANR sync: no Instabug backend configured, incidents kept");
    }
}
