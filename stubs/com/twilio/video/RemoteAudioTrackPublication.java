// Stand-in for Twilio Video's RemoteAudioTrackPublication (a room that connects to nothing never has one).
package com.twilio.video;

public class RemoteAudioTrackPublication {
    private RemoteAudioTrackPublication() {
    }
}
