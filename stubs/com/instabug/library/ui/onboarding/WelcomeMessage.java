// Stand-in for Instabug's welcome message states.
package com.instabug.library.ui.onboarding;

public class WelcomeMessage {

    public enum State {
        DISABLED,
        LIVE,
        BETA
    }
}
