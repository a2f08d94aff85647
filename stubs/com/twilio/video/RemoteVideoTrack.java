// Stand-in for Twilio Video's RemoteVideoTrack (only a participant a test lets join has one).
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    RemoteVideoTrack() {
    }
}
