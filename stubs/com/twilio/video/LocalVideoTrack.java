// Stand-in for Twilio Video's LocalVideoTrack: a camera track made from a CameraCapturer; release() detaches its views.
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {
    private final CameraCapturer capturer;
    private final String name;
    private boolean released;

    private LocalVideoTrack(CameraCapturer capturer, String name) {
        this.capturer = capturer;
        this.name = name;
    }

    /**
     * The enabled flag is dropped here.
     */
    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer, String name) {
        return new LocalVideoTrack(capturer, name);
    }

    public void release() {
        if (released) return;
        released = true;
        for (VideoView sink : getSinks()) removeSink(sink);
    }
}
