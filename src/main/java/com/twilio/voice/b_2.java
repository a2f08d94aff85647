package com.twilio.voice;

import java.nio.ByteBuffer;

/**
 * <p>Helper class that provides access to lower level functionality exposed
 * by the audio device.</p>
 */
public abstract class b_2 {
    /**
     * Each helper checks its arguments before the cast, so a null is rejected first. A context
     * that is not an AudioDeviceProxy throws ClassCastException at the cast.
     */
    public static void a(AudioDeviceContext audioDeviceContext, Runnable runnable) {
        Preconditions.checkNotNull(audioDeviceContext, "audioDeviceContext must not be null");
        Preconditions.checkNotNull(runnable, "runnable must not be null");
        ((AudioDeviceProxy) audioDeviceContext).executeWorkerBlock(runnable);
    }

    /**
     * Notifies the proxy that the audio format changed; no buffer is involved.
     */
    public static void b(AudioDeviceContext audioDeviceContext) {
        Preconditions.checkNotNull(audioDeviceContext, "audioDeviceContext must not be null");
        ((AudioDeviceProxy) audioDeviceContext).formatChanged();
    }

    /**
     * The proxy reads render data into the given buffer.
     */
    public static void c(AudioDeviceContext audioDeviceContext,
                         ByteBuffer byteBuffer) {
        Preconditions.checkNotNull(audioDeviceContext, "audioDeviceContext must not be null");
        Preconditions.checkNotNull(byteBuffer, "byteBuffer must not be null");
        ((AudioDeviceProxy) audioDeviceContext).readRenderData(byteBuffer);
    }

    /**
     * The captured audio in the given buffer is passed on to the proxy.
     */
    public static void d(AudioDeviceContext audioDeviceContext,
                         ByteBuffer audioBuffer) {
        Preconditions.checkNotNull(audioDeviceContext, "audioDeviceContext must not be null");
        Preconditions.checkNotNull(audioBuffer, "audioSample must not be null");
        ((AudioDeviceProxy) audioDeviceContext).writeCaptureData(audioBuffer);
    }
}
