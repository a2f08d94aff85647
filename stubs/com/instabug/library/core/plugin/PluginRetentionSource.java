// Stand-in for Instabug's plugin retention source: the tables the feature plugins keep for a limited age.
package com.instabug.library.core.plugin;

import com.instabug.library.internal.dataretention.RetentionItem;
import com.instabug.library.internal.dataretention.RetentionPolicy;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class PluginRetentionSource {

    private PluginRetentionSource() {
    }

    /** Network logs are kept for 7 days. */
    public static List<RetentionItem> getRetentionItems() {
        return Collections.singletonList(RetentionItem.create("network_logs", "id", "date",
                new RetentionPolicy(TimeUnit.DAYS.toMillis(7))));
    }
}
