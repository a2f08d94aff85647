// Stand-in for Firebase Authentication's user: anonymous, or signed in with a phone number.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isAnonymous() {
        return phoneNumber == null;
    }

    /** Neither anonymous nor phone sign-in gives a display name. */
    public String getDisplayName() {
        return null;
    }
}
