// Stand-in for Twilio Video's VideoView: a SurfaceView with a scale type; video tracks draw into it as a sink.
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoView extends SurfaceView {
    private VideoScaleType videoScaleType = VideoScaleType.ASPECT_FIT;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyZOrder(boolean overlay) {
        setZOrderMediaOverlay(overlay);
    }

    public VideoScaleType getVideoScaleType() {
        return videoScaleType;
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
        requestLayout();
    }

    public void release() {
        // Nothing native is held; the view stays usable as a plain view.
    }
}
