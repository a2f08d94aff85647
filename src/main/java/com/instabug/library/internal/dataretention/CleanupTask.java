/*
 * Runnable that performs a full clean on the given cleaner, which lets scheduleCleanup hand the
 * work to an IO pool thread.
 */
package com.instabug.library.internal.dataretention;

class CleanupTask implements Runnable {
    final RetentionCleaner cleaner;

    CleanupTask(RetentionCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public void run() {
        cleaner.cleanAll();
    }
}
