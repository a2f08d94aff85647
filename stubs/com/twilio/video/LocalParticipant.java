// Stand-in for Twilio Video's LocalParticipant: keeps the set of tracks it publishes; a track is published once.
package com.twilio.video;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LocalParticipant {
    private final String sid = UUID.randomUUID().toString();
    private final Set<Object> publishedTracks = new LinkedHashSet<>();

    LocalParticipant(List<LocalAudioTrack> audioTracks, List<LocalVideoTrack> videoTracks) {
        for (LocalAudioTrack track : audioTracks) if (track != null) publishedTracks.add(track);
        for (LocalVideoTrack track : videoTracks) if (track != null) publishedTracks.add(track);
    }

    public String getSid() {
        return sid;
    }

    public boolean publishTrack(LocalAudioTrack localAudioTrack) {
        return publishedTracks.add(localAudioTrack);
    }

    /**
     * The options are ignored here, while Twilio Video publishes the track with the priority they
     * give.
     */
    public boolean publishTrack(LocalVideoTrack localVideoTrack, LocalTrackPublicationOptions options) {
        return publishedTracks.add(localVideoTrack);
    }

    public boolean unpublishTrack(LocalVideoTrack localVideoTrack) {
        return publishedTracks.remove(localVideoTrack);
    }
}
