// Stand-in for Twilio Voice's Call: a call into an empty conference; reports onConnected, then onDisconnected after disconnect(), on the main looper.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

public class Call {
    public interface Listener {
        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onConnectFailure(Call call, CallException callException);

        void onDisconnected(Call call, CallException callException);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private boolean disconnected;

    Call(Listener listener) {
        this.listener = listener;
        // A call disconnected before it connects reports only onDisconnected.
        handler.post(() -> {
            if (!disconnected) listener.onConnected(this);
        });
    }

    public void disconnect() {
        if (disconnected) return;
        disconnected = true;
        handler.post(() -> listener.onDisconnected(this, null));
    }
}
