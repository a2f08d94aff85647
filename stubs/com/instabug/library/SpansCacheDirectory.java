// Stand-in for Instabug's spans (repro screenshots) cache directory.
package com.instabug.library;

import androidx.annotation.Nullable;

import java.io.File;

public interface SpansCacheDirectory {

    @Nullable
    File getFileDirectory();
}
