// Stand-in for Instabug's user manager: the user's name and email as entered in the SDK's forms; logout forgets them.
package com.instabug.library.user;

import androidx.annotation.Nullable;

import com.instabug.library.core.InstabugCore;

public final class UserManagerWrapper {

    private UserManagerWrapper() {
    }

    @Nullable
    public static String getUserName() {
        return InstabugCore.getEnteredUsername();
    }

    @Nullable
    public static String getUserEmail() {
        return InstabugCore.getEnteredEmail();
    }

    public static void logout() {
        InstabugCore.setEnteredEmail(null);
        InstabugCore.setEnteredUsername(null);
    }
}
