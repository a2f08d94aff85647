// Stand-in for Twilio Voice's AudioDeviceProxy: worker blocks run on its own thread, captured audio goes nowhere, rendered audio is silence.
package com.twilio.voice;

import android.os.Handler;
import android.os.HandlerThread;
import java.nio.ByteBuffer;

public class AudioDeviceProxy implements AudioDeviceContext {
    private Handler worker;

    public synchronized void executeWorkerBlock(Runnable runnable) {
        if (worker == null) {
            HandlerThread thread = new HandlerThread("AudioDeviceWorker");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        worker.post(runnable);
    }

    public void formatChanged() {
        // Nothing is streamed, so no stream has to be set up again for the new format.
    }

    public void readRenderData(ByteBuffer byteBuffer) {
        while (byteBuffer.hasRemaining()) byteBuffer.put((byte) 0);
    }

    public void writeCaptureData(ByteBuffer audioBuffer) {
        audioBuffer.position(audioBuffer.limit());
    }
}
