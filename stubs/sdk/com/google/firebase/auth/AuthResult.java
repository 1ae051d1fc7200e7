// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): the outcome of a successful sign-in.
package com.google.firebase.auth;

/**
 * The outcome of a successful sign-in.
 */
public interface AuthResult {

    FirebaseUser getUser();
}
