// Stand-in for Twilio Video's entry point: a room that connects to nothing (see Room).
package com.twilio.video;

import android.content.Context;

public abstract class Video {
    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener listener) {
        return new Room(connectOptions, listener);
    }
}
