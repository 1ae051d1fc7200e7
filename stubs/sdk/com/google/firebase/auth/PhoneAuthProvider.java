// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): phone number verification, which always fails here.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

/**
 * No SMS service is available in this build: every verification reports
 * {@link OnVerificationStateChangedCallbacks#onVerificationFailed} on the main thread.
 */
public class PhoneAuthProvider {

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        OnVerificationStateChangedCallbacks callbacks = options.mCallbacks;
        new Handler(Looper.getMainLooper()).post(() ->
                callbacks.onVerificationFailed(new FirebaseException(FirebaseAuth.NOT_AVAILABLE)));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * The outcome of a phone number verification.
     */
    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /**
     * Lets a new code be sent for the same verification.
     */
    public static class ForceResendingToken {
    }
}
