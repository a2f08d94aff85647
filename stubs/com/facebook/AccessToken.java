// Stand-in for Facebook's AccessToken: the signed-in account's token; none unless a test's own call sets one.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class AccessToken {
    static final List<AccessTokenTracker> trackers = new ArrayList<>();
    private static AccessToken current;
    final String token;
    final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Trackers hear this synchronously and nothing is cached, unlike the real SDK.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (old != accessToken) {
            for (AccessTokenTracker tracker : new ArrayList<>(trackers)) tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }
}
