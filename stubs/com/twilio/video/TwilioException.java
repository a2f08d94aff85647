// Stand-in for Twilio Video's TwilioException: the error a room reports (a room with no server reports none).
package com.twilio.video;

/**
 * Carries no code or message, unlike Twilio Video's.
 */
public class TwilioException extends Exception {
}
