// Stand-in for Facebook's Profile: the signed-in account's public profile; none unless a test's own call sets one.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    static final List<ProfileTracker> trackers = new ArrayList<>();
    private static Profile current;
    final String id;
    final String firstName;
    final String lastName;

    public Profile(String id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old != profile) {
            for (ProfileTracker tracker : new ArrayList<>(trackers)) tracker.onCurrentProfileChanged(old, profile);
        }
    }
}
