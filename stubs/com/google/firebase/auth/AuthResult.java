// Stand-in for Firebase Authentication's sign-in result (the app reads only the task's success).
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
