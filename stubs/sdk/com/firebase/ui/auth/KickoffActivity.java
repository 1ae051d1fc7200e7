// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): the sign-in screen, which cancels at once here.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

/**
 * There is no sign-in service in this build, so the sign-in ends as if the user backed out.
 */
public class KickoffActivity extends Activity {

    static Intent createIntent() {
        return new Intent(FirebaseApp.getInstance().getApplicationContext(), KickoffActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
