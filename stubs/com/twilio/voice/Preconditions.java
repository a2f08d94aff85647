// Stand-in for Twilio's Preconditions: argument checks.
package com.twilio.voice;

public abstract class Preconditions {
    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) throw new NullPointerException(message);
        return reference;
    }
}
