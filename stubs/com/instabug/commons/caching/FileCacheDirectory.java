// Stand-in for Instabug's cache directory contract: a folder that can be deleted with its content.
package com.instabug.commons.caching;

import androidx.annotation.Nullable;

import java.io.File;

public interface FileCacheDirectory {

    @Nullable
    File getFileDirectory();

    default void deleteFileDir() {
        File dir = getFileDirectory();
        if (dir != null) WatchedDirectory.deleteRecursively(dir);
    }
}
