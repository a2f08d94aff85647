// Stand-in for Twilio Voice's AudioDevice: what the media engine calls on an app-supplied audio device.
package com.twilio.voice;

public interface AudioDevice {
    AudioFormat getCapturerFormat();

    boolean onInitCapturer();

    boolean onStartCapturing(AudioDeviceContext audioDeviceContext);

    boolean onStopCapturing();

    AudioFormat getRendererFormat();

    boolean onInitRenderer();

    boolean onStartRendering(AudioDeviceContext audioDeviceContext);

    boolean onStopRendering();
}
