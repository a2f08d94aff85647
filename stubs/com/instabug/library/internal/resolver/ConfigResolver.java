// Stand-in for Instabug's remote config resolver: no log-limit config arrives in this build, so callers use their defaults.
package com.instabug.library.internal.resolver;

import androidx.annotation.Nullable;

public final class ConfigResolver {

    private static final ConfigResolver INSTANCE = new ConfigResolver();

    public static ConfigResolver getInstance() {
        return INSTANCE;
    }

    @Nullable
    public LogLimitConfig getLogLimitConfig() {
        return null;
    }

    public static final class LogLimitConfig {
        private final long maxLogSize;
        private final long maxFileSize;

        public LogLimitConfig(long maxLogSize, long maxFileSize) {
            this.maxLogSize = maxLogSize;
            this.maxFileSize = maxFileSize;
        }

        public long getMaxLogSize() {
            return maxLogSize;
        }

        public long getMaxFileSize() {
            return maxFileSize;
        }
    }
}
