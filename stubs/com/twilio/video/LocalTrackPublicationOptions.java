// Stand-in for Twilio Video's LocalTrackPublicationOptions: the priority a track is published with.
package com.twilio.video;

public class LocalTrackPublicationOptions {
    final TrackPriority trackPriority;

    public LocalTrackPublicationOptions(TrackPriority trackPriority) {
        this.trackPriority = trackPriority;
    }
}
