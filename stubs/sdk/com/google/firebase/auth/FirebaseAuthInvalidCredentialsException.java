// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): the credential given to a sign-in is wrong, e.g. a wrong SMS code.
package com.google.firebase.auth;

/**
 * The credential given to a sign-in is malformed or wrong, e.g. a wrong SMS code.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String code, String message) {
        super(code, message);
    }
}
