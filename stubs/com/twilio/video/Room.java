// Stand-in for Twilio Video's Room: connects to a room nobody else is in unless a test lets a participant join or fails the connect; reports onConnected, participants and onDisconnected after disconnect(), on the main looper.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Room {
    public enum State { CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onDominantSpeakerChanged(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String name;
    private final Listener listener;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private LocalParticipant localParticipant;
    private State state = State.CONNECTING;

    /**
     * Only ever connects: onReconnecting, onReconnected, onDominantSpeakerChanged and the
     * recording callbacks are never called here.
     */
    Room(ConnectOptions connectOptions, Listener listener) {
        this.name = connectOptions.roomName;
        this.listener = listener;
        handler.post(() -> {
            if (state != State.CONNECTING) return;
            localParticipant = new LocalParticipant(connectOptions.audioTracks, connectOptions.videoTracks);
            state = State.CONNECTED;
            listener.onConnected(this);
        });
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return remoteParticipants;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    /** For tests: a participant joins, then this side subscribes to its video track. */
    public RemoteParticipant connectParticipantForTests(String identity) {
        RemoteParticipant participant = new RemoteParticipant(UUID.randomUUID().toString(), identity);
        handler.post(() -> {
            if (state != State.CONNECTED) return;
            remoteParticipants.add(participant);
            listener.onParticipantConnected(this, participant);
            participant.videoSubscribed();
        });
        return participant;
    }

    /** For tests: the participant leaves; its video track is unsubscribed first. */
    public void disconnectParticipantForTests(RemoteParticipant participant) {
        handler.post(() -> {
            if (!remoteParticipants.contains(participant)) return;
            participant.videoUnsubscribed();
            remoteParticipants.remove(participant);
            listener.onParticipantDisconnected(this, participant);
        });
    }

    /** For tests: the connect fails instead, as on a network error or a bad token. */
    public void failConnectForTests() {
        if (state != State.CONNECTING) return;
        state = State.DISCONNECTED;
        handler.post(() -> listener.onConnectFailure(this, new TwilioException()));
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        state = State.DISCONNECTED;
        localParticipant = null;
        handler.post(() -> listener.onDisconnected(this, null));
    }
}
