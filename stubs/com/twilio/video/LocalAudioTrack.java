// Stand-in for Twilio Video's LocalAudioTrack: a named microphone track (release() frees nothing, as nothing native is held).
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {
    private final String name;

    private LocalAudioTrack(String name) {
        this.name = name;
    }

    /**
     * The enabled flag is dropped here.
     */
    public static LocalAudioTrack create(Context context, boolean enabled, String name) {
        return new LocalAudioTrack(name);
    }

    public void release() {
    }
}
