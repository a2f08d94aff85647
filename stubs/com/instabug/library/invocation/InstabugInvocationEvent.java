// Stand-in for Instabug's invocation events (how the reporting UI is opened).
package com.instabug.library.invocation;

public enum InstabugInvocationEvent {
    NONE,
    SHAKE,
    SCREENSHOT,
    FLOATING_BUTTON,
    TWO_FINGER_SWIPE_LEFT
}
