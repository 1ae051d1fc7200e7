// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): proof of identity handed to a sign-in.
package com.google.firebase.auth;

/**
 * Proof of identity for {@link FirebaseAuth#signInWithCredential}.
 */
public abstract class AuthCredential {
}
