// Stand-in for Twilio Video's RemoteDataTrackPublication (a room that connects to nothing never has one).
package com.twilio.video;

public class RemoteDataTrackPublication {
    private RemoteDataTrackPublication() {
    }
}
