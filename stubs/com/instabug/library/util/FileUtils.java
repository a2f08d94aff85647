// Stand-in for Instabug's file helpers: sort by modification time, size of a file or folder.
package com.instabug.library.util;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public final class FileUtils {

    private FileUtils() {
    }

    public static void sortByLastModifiedAsc(List<File> files) {
        files.sort(Comparator.comparingLong(File::lastModified));
    }

    public static long getSize(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) size += getSize(child);
        return size;
    }
}
