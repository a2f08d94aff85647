// Stand-in for Instabug's per-session cache directory: one folder per app session, watched by the features that keep files there.
package com.instabug.commons.caching;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;

public interface SessionCacheDirectory extends FileCacheDirectory {

    @Nullable
    File getCurrentSessionDirectory();

    List<File> getOldSessionsDirectories();

    void addWatcher(int watcherId);

    void removeWatcher(int watcherId);

    void consentOnCleansing(int watcherId);
}
