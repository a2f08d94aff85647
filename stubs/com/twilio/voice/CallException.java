// Stand-in for Twilio Voice's CallException: the error a call reports (a call to nothing reports none).
package com.twilio.voice;

public class CallException extends Exception {
}
