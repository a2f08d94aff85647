// Stand-in for Twilio Voice's AudioDeviceContext: the handle an audio device is given for the media engine.
package com.twilio.voice;

public interface AudioDeviceContext {
}
