// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): no sign-in service here, so nobody is ever signed in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

/**
 * The sign-in service is not available in this build: every sign-in fails with a
 * {@link FirebaseException}, there is never a current user, and signing out leaves nothing
 * behind.
 */
public class FirebaseAuth {

    static final String NOT_AVAILABLE = "Firebase sign-in is not available here";

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new FirebaseException(NOT_AVAILABLE));
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public void signOut() {
    }
}
