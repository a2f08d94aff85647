// Stand-in for Instabug's user retention source: user attributes are kept for 30 days.
package com.instabug.library.user;

import com.instabug.library.internal.dataretention.RetentionItem;
import com.instabug.library.internal.dataretention.RetentionPolicy;

import java.util.concurrent.TimeUnit;

public final class UserRetentionSource {

    private UserRetentionSource() {
    }

    public static RetentionItem getRetentionItem() {
        return RetentionItem.create("user_attributes", "key", "time", new RetentionPolicy(TimeUnit.DAYS.toMillis(30)));
    }
}
