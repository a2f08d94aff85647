// Stand-in for Instabug's commons service locator: the crashes cache directory (a folder per session), the session linker and the captors registry.
package com.instabug.commons.di;

import android.content.Context;

import androidx.annotation.Nullable;

import com.instabug.commons.caching.SessionCacheDirectory;
import com.instabug.commons.caching.WatchedDirectory;
import com.instabug.commons.session.SessionLinker;
import com.instabug.commons.snapshot.CaptorsRegistry;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.model.common.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CommonsLocator {

    private static final CrashesCacheDirectory CRASHES_DIR = new CrashesCacheDirectory();
    private static final SessionLinker SESSION_LINKER = new SessionLinker();
    private static final CaptorsRegistry CAPTORS_REGISTRY = new CaptorsRegistry();

    private CommonsLocator() {
    }

    public static SessionCacheDirectory getCrashesCacheDir() {
        return CRASHES_DIR;
    }

    public static SessionLinker getSessionLinker() {
        return SESSION_LINKER;
    }

    public static CaptorsRegistry getCaptorsRegistry() {
        return CAPTORS_REGISTRY;
    }

    static final class CrashesCacheDirectory extends WatchedDirectory implements SessionCacheDirectory {

        @Nullable
        @Override
        public File getFileDirectory() {
            Context context = Instabug.getApplicationContext();
            return context == null ? null : new File(context.getFilesDir(), "instabug/crashes");
        }

        /** The running session's folder, made with its "<start millis>-sst" file on first use. */
        @Nullable
        @Override
        public File getCurrentSessionDirectory() {
            File root = getFileDirectory();
            Session session = InstabugCore.getRunningSession();
            if (root == null || session == null) return null;
            File dir = new File(root, session.getId());
            if (dir.mkdirs()) {
                try {
                    new File(dir, session.getStartTimestampMicros() / 1000 + "-sst").createNewFile();
                } catch (IOException ignored) {
                }
            }
            return dir;
        }

        @Override
        public List<File> getOldSessionsDirectories() {
            File root = getFileDirectory();
            File[] dirs = root == null ? null : root.listFiles(File::isDirectory);
            Session session = InstabugCore.getRunningSession();
            List<File> old = new ArrayList<>();
            if (dirs != null) for (File dir : dirs) if (session == null || !dir.getName().equals(session.getId())) old.add(dir);
            return old;
        }

        @Override
        protected void cleanse() {
            for (File dir : getOldSessionsDirectories()) deleteRecursively(dir);
        }
    }
}
