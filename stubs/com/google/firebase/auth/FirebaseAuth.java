// Stand-in for Firebase Authentication: the signed-in user of this app process (anonymous or phone), no server.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static Application owner;
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    /** One instance per application, as with the default FirebaseApp. */
    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || owner != app) {
            owner = app;
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(null);
        // This task is already complete on return; the real one completes later, when the server
        // replies.
        return Tasks.forResult(new AuthResult());
    }

    /** Succeeds only with the code that PhoneAuthProvider sent for the credential's verification id. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.verify(credential);
        if (phoneNumber == null) {
            return Tasks.forException(
                    new FirebaseAuthInvalidCredentialsException("The sms verification code is invalid."));
        }
        currentUser = new FirebaseUser(phoneNumber);
        return Tasks.forResult(new AuthResult());
    }
}
