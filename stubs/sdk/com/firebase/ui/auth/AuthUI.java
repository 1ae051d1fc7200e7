// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): the sign-in screens, not available here.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

/**
 * The sign-in intent opens {@link KickoffActivity}, which returns RESULT_CANCELED at once because
 * there is no sign-in service in this build. Signing out signs out of {@link FirebaseAuth}.
 */
public class AuthUI {

    private static final AuthUI sInstance = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return sInstance;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Builds the intent of the sign-in screen. Providers and theme have no effect, since that
     * screen shows nothing.
     */
    public static class SignInIntentBuilder {

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        public Intent build() {
            return KickoffActivity.createIntent();
        }
    }

    /**
     * A way of signing in offered on the sign-in screen.
     */
    public static class IdpConfig {

        private IdpConfig() {
        }

        /**
         * Sign-in with a phone number and an SMS code.
         */
        public static class PhoneBuilder {

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}
