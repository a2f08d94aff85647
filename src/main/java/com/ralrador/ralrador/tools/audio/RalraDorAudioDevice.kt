/*
 * Implements the SDK's AudioDevice with two platform threads. onStartCapturing opens an
 * AudioRecord and starts a capturer thread that feeds blocks into the SDK. onStartRendering opens
 * an AudioTrack and starts a renderer thread that pulls blocks from the SDK. Each start method
 * returns false if its platform object fails to initialize, and each stop method interrupts its
 * thread and waits briefly. capturerFormat may be replaced at start to match the rate the recorder
 * actually runs at, while the renderer format stays fixed.
 */
package com.ralrador.ralrador.tools.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import com.twilio.voice.AudioDevice
import com.twilio.voice.AudioDeviceContext
import com.twilio.voice.AudioFormat
import com.twilio.voice.AudioDeviceHelpers
import java.nio.ByteBuffer
import android.media.AudioFormat as PlatformAudioFormat

/**
 * The app's audio device for Twilio calls: captures the microphone (voice-communication source,
 * so the platform's echo cancelling applies) and plays the call on the voice-call stream. Audio
 * moves in 10 ms blocks of 16-bit mono PCM through the SDK's audio-device helpers.
 */
class RalraDorAudioDevice(context: Context) : AudioDevice {

    /**
     * This is a var because onStartCapturing replaces it when the recorder's rate differs from
     * SAMPLE_RATE.
     */
    private var capturerFormat = AudioFormat(SAMPLE_RATE, AudioFormat.AUDIO_SAMPLE_MONO)
    private val rendererFormat = AudioFormat(SAMPLE_RATE, AudioFormat.AUDIO_SAMPLE_MONO)
    private var capturer: Thread? = null
    private var renderer: Thread? = null
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Holds the mode seen at the last onStartRendering, so onStopRendering can put it back.
     */
    private var savedAudioMode = AudioManager.MODE_NORMAL

    override fun getCapturerFormat(): AudioFormat = capturerFormat

    override fun onInitCapturer(): Boolean = true

    @SuppressLint("MissingPermission") // the call screens ask for RECORD_AUDIO before a call
    override fun onStartCapturing(audioDeviceContext: AudioDeviceContext): Boolean {
        val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, PlatformAudioFormat.CHANNEL_IN_MONO, PlatformAudioFormat.ENCODING_PCM_16BIT)
        val record = try {
            // The buffer holds at least two blocks. At 44100 Hz one block is 44100 / 100 * 1 * 2 =
            // 882 bytes, so the size is at least 1764, or the platform minimum if that is larger.
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, PlatformAudioFormat.CHANNEL_IN_MONO,
                PlatformAudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, 2 * blockSize(capturerFormat)))
        } catch (e: Exception) {
            Log.w(TAG, "Microphone unavailable", e)
            return false
        }
        // An AudioRecord can be constructed without throwing and still be unusable; its state
        // shows this, and it is released so the failed object is not left open.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        // The platform may record at another rate than asked for; the SDK is told of the change.
        if (record.sampleRate != capturerFormat.sampleRate) {
            capturerFormat = AudioFormat(record.sampleRate, AudioFormat.AUDIO_SAMPLE_MONO)
            AudioDeviceHelpers.formatChanged(audioDeviceContext)
        }
        // Sized from the possibly updated format, so each read delivers one block at the rate the
        // SDK was told about.
        val buffer = ByteBuffer.allocateDirect(blockSize(capturerFormat))
        capturer = Thread({
            // Starting, the read loop, stop and release all run on the capturer thread.
            record.startRecording()
            while (!Thread.currentThread().isInterrupted) {
                buffer.clear()
                // A non-positive result means an error or nothing was read.
                val read = record.read(buffer, buffer.capacity())
                if (read <= 0) {
                    // A broken microphone stops capturing on the SDK's own worker thread.
                    AudioDeviceHelpers.executeWorkerBlock(audioDeviceContext) { onStopCapturing() }
                    break
                }
                AudioDeviceHelpers.writeCaptureData(audioDeviceContext, buffer)
            }
            record.stop()
            record.release()
        }, "RalraDorCapturer").apply { start() }
        return true
    }

    /**
     * The field is cleared even if the join timed out, so a later start always creates a new
     * thread. The old thread ends by itself once it sees the interrupt at the top of its loop.
     */
    override fun onStopCapturing(): Boolean {
        stop(capturer)
        capturer = null
        return true
    }

    override fun getRendererFormat(): AudioFormat = rendererFormat

    override fun onInitRenderer(): Boolean = true

    override fun onStartRendering(audioDeviceContext: AudioDeviceContext): Boolean {
        val size = blockSize(rendererFormat)
        // The track buffer gets the same floor of two blocks as the recorder.
        val minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, PlatformAudioFormat.CHANNEL_OUT_MONO, PlatformAudioFormat.ENCODING_PCM_16BIT)
        @Suppress("DEPRECATION")
        val track = AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, PlatformAudioFormat.CHANNEL_OUT_MONO,
            PlatformAudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, 2 * size), AudioTrack.MODE_STREAM)
        // A track that failed to initialize is released and the start reports failure, before the
        // audio mode is touched.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            return false
        }
        // The call is heard as a call: communication mode while rendering, the old mode after.
        savedAudioMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        val buffer = ByteBuffer.allocateDirect(size)
        renderer = Thread({
            track.play()
            while (!Thread.currentThread().isInterrupted) {
                buffer.clear()
                // Fills the buffer with one block of playout audio from the SDK. The blocking
                // write then paces the loop at the track's playback rate.
                AudioDeviceHelpers.readRenderData(audioDeviceContext, buffer)
                // A negative result is a write error, and it ends playback for this call.
                if (track.write(buffer, size, AudioTrack.WRITE_BLOCKING) < 0) break
            }
            track.stop()
            track.release()
        }, "RalraDorRenderer").apply { start() }
        return true
    }

    override fun onStopRendering(): Boolean {
        stop(renderer)
        renderer = null
        // Restores the mode saved in onStartRendering. If rendering never started, this sets
        // MODE_NORMAL, the initial value.
        audioManager.mode = savedAudioMode
        return true
    }

    /**
     * Does nothing when there is no thread, or when called on the thread being stopped, because a
     * thread joining itself would wait out the whole timeout.
     */
    private fun stop(thread: Thread?) {
        if (thread == null || thread == Thread.currentThread()) return
        thread.interrupt()
        // Waits at most ten blocks, 100 ms, so a thread stuck in a platform call cannot hold up
        // the caller for long.
        thread.join(BLOCK_MS * 10L)
    }

    /** Bytes in one 10 ms block of 16-bit samples. */
    private fun blockSize(format: AudioFormat) = format.sampleRate / (1000 / BLOCK_MS) * format.channelCount * 2

    companion object {
        private const val TAG = "RalraDorAudioDevice"
        /**
         * Used for both directions. The recorder may still report another rate, which
         * onStartCapturing handles.
         */
        private const val SAMPLE_RATE = AudioFormat.AUDIO_SAMPLE_RATE_44100
        /**
         * blockSize splits a second into 1000 / 10 = 100 blocks, so this value must divide 1000
         * evenly to keep block sizes exact.
         */
        private const val BLOCK_MS = 10
    }
}
