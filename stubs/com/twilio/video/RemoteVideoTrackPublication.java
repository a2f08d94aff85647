// Stand-in for Twilio Video's RemoteVideoTrackPublication (only a participant a test lets join has one).
package com.twilio.video;

public class RemoteVideoTrackPublication {
    RemoteVideoTrackPublication() {
    }
}
