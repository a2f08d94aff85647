/*
 * Collects retention providers into a HashSet, so adding one provider twice keeps it once, and
 * iteration order is not insertion order. build passes that same set without copying, so a later
 * addCleaner call also changes a DataRetention that was already built.
 */
package com.instabug.library.internal.dataretention;

import com.instabug.library.internal.dataretention.core.RetentionProvider;

import java.util.HashSet;
import java.util.Set;

public class RetentionConfigBuilder {

    private final Set cleaners;

    RetentionConfigBuilder() {
        this.cleaners = new HashSet<>();
    }

    public RetentionConfigBuilder addCleaner(RetentionProvider cleaner) {
        cleaners.add(cleaner);
        return this;
    }

    public DataRetention build() {
        return new DataRetention(cleaners);
    }
}
