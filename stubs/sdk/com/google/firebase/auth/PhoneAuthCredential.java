// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): a verification id with the SMS code typed for it.
package com.google.firebase.auth;

/**
 * The verification id of a phone verification and the SMS code the user typed for it.
 */
public class PhoneAuthCredential extends AuthCredential {

    private final String mVerificationId;
    private final String mSmsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        mVerificationId = verificationId;
        mSmsCode = smsCode;
    }
}
