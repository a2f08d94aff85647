// Stand-in for Facebook's LoginButton: a click logs in the account a test signed in (onSuccess), else the login is cancelled (onCancel).
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;
    private List<String> permissions = Arrays.asList();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> logIn());
    }

    /**
     * The callback manager is ignored, and the permissions that are set reach no login; the real
     * button passes both into its login flow.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void setPermissions(String... permissions) {
        this.permissions = Arrays.asList(permissions);
    }

    private void logIn() {
        if (callback == null) return;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) callback.onSuccess(new LoginResult(accessToken));
        else callback.onCancel();
    }
}
