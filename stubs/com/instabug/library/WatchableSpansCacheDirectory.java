// Stand-in for Instabug's watchable spans directory: features watch it and consent before old spans are cleansed.
package com.instabug.library;

public interface WatchableSpansCacheDirectory extends SpansCacheDirectory {

    void addWatcher(int watcherId);

    void removeWatcher(int watcherId);

    void consentOnCleansing(int watcherId);
}
