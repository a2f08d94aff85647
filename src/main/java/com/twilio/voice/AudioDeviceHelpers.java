/*
 * Forwards calls made with an AudioDeviceContext to the matching method of AudioDeviceProxy.
 * Before forwarding, it checks the context and any runnable or buffer with
 * Preconditions.checkNotNull. Every method is static and the class is abstract, so callers use it
 * without an instance.
 */
package com.twilio.voice;

import java.nio.ByteBuffer;

/**
 * <p>Helper class that provides access to lower level functionality exposed
 * by the audio device.</p>
 */
public abstract class AudioDeviceHelpers {
    /**
     * The cast requires the context to actually be an AudioDeviceProxy; any other implementation
     * makes the cast throw ClassCastException.
     */
    public static void executeWorkerBlock(AudioDeviceContext audioDeviceContext, Runnable runnable) {
        Preconditions.checkNotNull(audioDeviceContext, "audioDeviceContext must not be null");
        Preconditions.checkNotNull(runnable, "runnable must not be null");
        ((AudioDeviceProxy) audioDeviceContext).executeWorkerBlock(runnable);
    }

    /**
     * Only the context is checked here, since formatChanged takes no other argument.
     */
    public static void formatChanged(AudioDeviceContext audioDeviceContext) {
        Preconditions.checkNotNull(audioDeviceContext, "audioDeviceContext must not be null");
        ((AudioDeviceProxy) audioDeviceContext).formatChanged();
    }

    /**
     * Arguments are checked context first, then buffer, before the buffer is passed to the proxy.
     */
    public static void readRenderData(AudioDeviceContext audioDeviceContext,
                                      ByteBuffer byteBuffer) {
        Preconditions.checkNotNull(audioDeviceContext, "audioDeviceContext must not be null");
        Preconditions.checkNotNull(byteBuffer, "byteBuffer must not be null");
        ((AudioDeviceProxy) audioDeviceContext).readRenderData(byteBuffer);
    }

    /**
     * Follows the same order as readRenderData: the context, then the sample, are checked before
     * the proxy call.
     */
    public static void writeCaptureData(AudioDeviceContext audioDeviceContext,
                                        ByteBuffer audioSample) {
        Preconditions.checkNotNull(audioDeviceContext, "audioDeviceContext must not be null");
        Preconditions.checkNotNull(audioSample, "audioSample must not be null");
        ((AudioDeviceProxy) audioDeviceContext).writeCaptureData(audioSample);
    }
}
