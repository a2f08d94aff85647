// Stand-in for Twilio Video's RemoteVideoTrackPublication (a room that connects to nothing never has one).
package com.twilio.video;

public class RemoteVideoTrackPublication {
    private RemoteVideoTrackPublication() {
    }
}
