// Stand-in for Twilio Video's VideoTrack: the views (sinks) the track is drawn into.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoTrack {
    private final List<VideoView> sinks = new ArrayList<>();

    public void addSink(VideoView videoSink) {
        if (!sinks.contains(videoSink)) sinks.add(videoSink);
    }

    public void removeSink(VideoView videoSink) {
        sinks.remove(videoSink);
    }

    public List<VideoView> getSinks() {
        return new ArrayList<>(sinks);
    }
}
