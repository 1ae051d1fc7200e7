// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): a signed-in user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * A signed-in user. The stand-in never signs anybody in, so no instance is made.
 */
public abstract class FirebaseUser {

    public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);
}
