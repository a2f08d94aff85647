// Stand-in for Twilio Voice's entry point: a call that connects to nothing (see Call).
package com.twilio.voice;

import android.content.Context;

public abstract class Voice {
    public static Call connect(Context context, ConnectOptions connectOptions, Call.Listener listener) {
        return new Call(listener);
    }
}
