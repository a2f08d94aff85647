// Stand-in for Twilio Video's RemoteVideoTrack (a room that connects to nothing never has one).
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    private RemoteVideoTrack() {
    }
}
