// Stand-in for Instabug's core service locator: the repro-screenshots (spans) directory, one folder per session.
package com.instabug.library.internal.servicelocator;

import android.content.Context;

import androidx.annotation.Nullable;

import com.instabug.commons.caching.WatchedDirectory;
import com.instabug.library.Instabug;
import com.instabug.library.WatchableSpansCacheDirectory;
import com.instabug.library.core.InstabugCore;

import java.io.File;

public final class CoreServiceLocator {

    private static final ReproScreenshotsDirectory REPRO_DIR = new ReproScreenshotsDirectory();

    private CoreServiceLocator() {
    }

    public static WatchableSpansCacheDirectory getReproScreenshotsCacheDir() {
        return REPRO_DIR;
    }

    static final class ReproScreenshotsDirectory extends WatchedDirectory implements WatchableSpansCacheDirectory {
        @Nullable
        @Override
        public File getFileDirectory() {
            Context context = Instabug.getApplicationContext();
            return context == null ? null : new File(context.getFilesDir(), "instabug/repro-screenshots");
        }

        /** Removes the folders of sessions other than the running one. */
        @Override
        protected void cleanse() {
            File root = getFileDirectory();
            File[] dirs = root == null ? null : root.listFiles(File::isDirectory);
            if (dirs == null) return;
            String current = InstabugCore.getRunningSession() == null ? null : InstabugCore.getRunningSession().getId();
            for (File dir : dirs) if (!dir.getName().equals(current)) deleteRecursively(dir);
        }
    }
}
