// Stand-in for Twilio Video's VideoScaleType: how a VideoView scales the video it shows.
package com.twilio.video;

public enum VideoScaleType { ASPECT_FIT, ASPECT_FILL, ASPECT_BALANCED }
