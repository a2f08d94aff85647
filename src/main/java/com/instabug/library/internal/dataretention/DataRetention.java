/*
 * Holds the set of retention providers put together by RetentionConfigBuilder and gathers the
 * items from all of them into one collection. It also offers the older path, which builds a
 * RetentionCleaner from the user item plus the plugin items.
 */
package com.instabug.library.internal.dataretention;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.instabug.library.core.plugin.PluginRetentionSource;
import com.instabug.library.internal.dataretention.core.RetentionCollection;
import com.instabug.library.internal.dataretention.core.RetentionItemSet;
import com.instabug.library.internal.dataretention.core.RetentionProvider;
import com.instabug.library.user.UserRetentionSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class DataRetention {

    @VisibleForTesting
    final Set cleaners;

    DataRetention(Set cleaners) {
        this.cleaners = cleaners;
    }

    public static RetentionConfigBuilder builder() {
        return new RetentionConfigBuilder();
    }

    /**
     * The user retention item comes first, followed by the plugin items, and the cleaner visits
     * them in that order.
     */
    @Deprecated
    public static RetentionCleaner createDefault() {
        List items = new ArrayList<>();
        items.add(UserRetentionSource.getRetentionItem());
        items.addAll(PluginRetentionSource.getRetentionItems());
        return new RetentionCleaner(items);
    }

    @NonNull
    @WorkerThread
    public RetentionItemSet collectRetentionData() {
        Collection items = new LinkedList<>();
        for (RetentionProvider cleaner : (Set<RetentionProvider>) cleaners) {
            items.addAll(cleaner.getItems());
        }
        return new RetentionCollection(items);
    }
}
