// Stand-in for Firebase Authentication's phone verification: sends a random 6-digit code to an in-process SMS
// inbox (lastCodeSentTo), accepts that code for the verification id, times out auto-retrieval after the timeout.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {
    private static final Map<String, String[]> verifications = new HashMap<>(); // id -> {phone, code}
    private static final Map<String, String> smsInbox = new HashMap<>();         // phone -> last code
    private static final SecureRandom random = new SecureRandom();

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        Handler main = new Handler(Looper.getMainLooper());
        OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        String phone = options.phoneNumber;
        if (phone == null || !phone.matches("\\+[1-9][0-9]{6,14}")) {
            main.post(() -> callbacks.onVerificationFailed(
                    new FirebaseAuthInvalidCredentialsException("The format of the phone number is incorrect.")));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (verifications) {
            verifications.put(verificationId, new String[] {phone, code});
            smsInbox.put(phone, code);
        }
        // Unlike Firebase, onVerificationCompleted never fires here (no instant verification or
        // auto-retrieval), so the code must always be entered.
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
        main.postDelayed(() -> callbacks.onCodeAutoRetrievalTimeOut(verificationId), options.timeoutMillis);
    }

    /** The SMS a phone got: the last code sent to this number, or null. */
    public static String lastCodeSentTo(String phoneNumber) {
        synchronized (verifications) {
            return smsInbox.get(phoneNumber);
        }
    }

    /** The verified phone number, or null when the code is not the one sent for the verification id. */
    static String verify(PhoneAuthCredential credential) {
        synchronized (verifications) {
            String[] sent = verifications.get(credential.verificationId);
            return sent != null && sent[1].equals(credential.smsCode) ? sent[0] : null;
        }
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
