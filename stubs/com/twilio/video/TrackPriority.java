// Stand-in for Twilio Video's TrackPriority.
package com.twilio.video;

public enum TrackPriority { LOW, STANDARD, HIGH }
