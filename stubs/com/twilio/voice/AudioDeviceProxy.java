// Stand-in for Twilio Voice's AudioDeviceProxy: worker blocks run on its own thread; one 10 ms block is taken or handed out every 10 ms; captured audio goes nowhere, rendered audio is silence.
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
        // The engine writes into the buffer's memory, leaving its position where it was.
        for (int i = byteBuffer.position(); i < byteBuffer.limit(); i++) byteBuffer.put(i, (byte) 0);
        nextBlock();
    }

    public void writeCaptureData(ByteBuffer audioBuffer) {
        nextBlock();
    }

    private static void nextBlock() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
