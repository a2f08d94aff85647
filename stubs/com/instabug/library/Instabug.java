// Stand-in for Instabug's SDK entry point: the app's builder and settings calls; build() enables the SDK and starts its core session.
package com.instabug.library;

import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;
import com.instabug.library.user.UserManagerWrapper;

public class Instabug {

    @Nullable
    private static volatile Context applicationContext;
    private static volatile boolean enabled;
    private static volatile WelcomeMessage.State welcomeMessageState = WelcomeMessage.State.LIVE;
    private static volatile InstabugColorTheme theme = InstabugColorTheme.InstabugColorThemeLight;
    private static volatile InstabugInvocationEvent[] invocationEvents = {};

    private Instabug() {
    }

    @Nullable
    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static InstabugColorTheme getTheme() {
        return theme;
    }

    public static void setWelcomeMessageState(WelcomeMessage.State state) {
        welcomeMessageState = state;
    }

    public static void logoutUser() {
        UserManagerWrapper.logout();
    }

    public static class Builder {
        private final Application application;
        private InstabugInvocationEvent[] events = {};

        /**
         * The token argument is ignored in this stub and never stored, unlike Instabug, whose
         * builder uses it to identify the app the SDK reports to.
         */
        public Builder(Application application, String token) {
            this.application = application;
        }

        public Builder setInvocationEvents(InstabugInvocationEvent... events) {
            this.events = events;
            return this;
        }

        public void build() {
            applicationContext = application.getApplicationContext();
            invocationEvents = events;
            enabled = true;
            InstabugCore.startSession();
        }
    }
}
