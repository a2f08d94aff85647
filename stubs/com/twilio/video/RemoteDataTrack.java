// Stand-in for Twilio Video's RemoteDataTrack (a room that connects to nothing never has one).
package com.twilio.video;

public class RemoteDataTrack {
    private RemoteDataTrack() {
    }
}
