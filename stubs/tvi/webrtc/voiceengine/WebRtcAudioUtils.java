// Stand-in for WebRTC's WebRtcAudioUtils: keeps the choice of WebRTC's own echo canceller, noise suppressor and gain control.
package tvi.webrtc.voiceengine;

public abstract class WebRtcAudioUtils {
    private static boolean acousticEchoCanceler;
    private static boolean noiseSuppressor;
    private static boolean automaticGainControl;

    /**
     * These choices are only stored in this stub, while WebRTC applies them to its audio
     * processing.
     */
    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        acousticEchoCanceler = enable;
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
        noiseSuppressor = enable;
    }

    public static synchronized void setWebRtcBasedAutomaticGainControl(boolean enable) {
        automaticGainControl = enable;
    }
}
