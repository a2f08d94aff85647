// Stand-in for Twilio Video's RemoteAudioTrack (a room that connects to nothing never has one).
package com.twilio.video;

public class RemoteAudioTrack {
    private RemoteAudioTrack() {
    }
}
