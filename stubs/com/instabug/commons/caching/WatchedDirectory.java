// Part of the Instabug cache-directory stand-ins: watchers register, and old content is cleansed once every watcher consented.
package com.instabug.commons.caching;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public abstract class WatchedDirectory {

    private final Set<Integer> watchers = new HashSet<>();
    private final Set<Integer> consents = new HashSet<>();

    public synchronized void addWatcher(int watcherId) {
        watchers.add(watcherId);
    }

    public synchronized void removeWatcher(int watcherId) {
        watchers.remove(watcherId);
        consents.remove(watcherId);
    }

    public synchronized void consentOnCleansing(int watcherId) {
        consents.add(watcherId);
        if (consents.containsAll(watchers)) {
            cleanse();
            consents.clear();
        }
    }

    protected abstract void cleanse();

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }
}
