// Stand-in for Twilio Voice's entry point: a call that connects to nothing (see Call), heard through the audio device set here.
package com.twilio.voice;

import android.content.Context;

public abstract class Voice {
    private static AudioDevice audioDevice;

    /**
     * The context and options are ignored in this stub, while Twilio Voice connects with the
     * options' access token.
     */
    public static Call connect(Context context, ConnectOptions connectOptions, Call.Listener listener) {
        return new Call(listener, audioDevice);
    }

    public static void setAudioDevice(AudioDevice audioDevice) {
        Voice.audioDevice = audioDevice;
    }
}
