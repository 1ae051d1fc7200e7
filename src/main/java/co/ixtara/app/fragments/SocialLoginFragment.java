/*
 * Signs the user in with Facebook or with a Firebase phone number, then trades the resulting token
 * for an app session on the app server. A subclass must call initSocialLogin first; setupFacebook
 * and setupDigits then attach click listeners to the views it supplies. Facebook results return
 * through onActivityResult and the CallbackManager. Phone results return through an
 * activity-result launcher registered when the fragment is built. Both paths run the server call
 * on a TaskRunner and treat status 502 as success. On success they save the login data and reload
 * book availability, and every outcome is reported through the shared SocialLoginCallback.
 */
package co.ixtara.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import co.ixtara.app.R;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.BookAvailabilityHelper;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.UserProfilePicture;
import co.ixtara.app.util.Util;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;
import java.util.Collections;

public abstract class SocialLoginFragment extends LoginPerformingFragment {
    private static final String TAG = "SocialLoginFragment";
    /**
     * Filled by initSocialLogin from the shared instance for the current activity.
     */
    LoginHelper mLoginHelper;
    /**
     * Stays null until setupFacebook runs, so onActivityResult forwards nothing to the Facebook
     * SDK before then.
     */
    CallbackManager mFbCallbackManager;
    /**
     * Doubles as the init flag: setupFacebook and setupDigits throw IllegalStateException while it
     * is still null.
     */
    LoginSharedPreferences mLoginPrefs;
    /**
     * Called without a null check from every login result, so initSocialLogin must run before any
     * login flow can finish.
     */
    private SocialLoginCallback mCallback;
    private final TaskRunner mTaskRunner = new TaskRunner();

    /**
     * Needs an attached activity, because both singletons are fetched through getActivity().
     */
    void initSocialLogin(SocialLoginCallback callback) {
        mCallback = callback;
        mLoginPrefs = LoginSharedPreferences.getInstance(getActivity());
        mLoginHelper = LoginHelper.getInstance(getActivity());
    }

    protected void setupFacebook(View view) {

        if (mLoginPrefs == null)
            throw new IllegalStateException("Should call initSocialLogin first");
        // A fresh manager on each call; the callback below is registered against it, and it is the
        // one onActivityResult feeds.
        mFbCallbackManager = CallbackManager.Factory.create();

        // Starts the Facebook dialog asking for public_profile and email; its result comes back
        // through onActivityResult.
        view.setOnClickListener(view12 -> LoginManager.getInstance().
                logInWithReadPermissions(SocialLoginFragment.this, Arrays.asList("public_profile", "email")));
        LoginManager.getInstance().registerCallback(mFbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loginByFacebook(loginResult.getAccessToken());
            }

            // A cancelled Facebook dialog ends with no call to mCallback.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                mCallback.error(getString(R.string.login_failed), -1);
            }
        });
    }


    protected void setupDigits(View view){
        if (mLoginPrefs == null)
            throw new IllegalStateException("Should call initSocialLogin first");

        view.setOnClickListener(view1 -> {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            // The FirebaseUI sign-in screen offers only the phone provider.
            Intent signInIntent = AuthUI.getInstance()
                    .createSignInIntentBuilder()
                    .setAvailableProviders(Collections
                            .singletonList(new AuthUI.IdpConfig.PhoneBuilder().build()))
                    .setTheme(R.style.FirebaseLoginTheme)
                    .build();
                    startActivityForResult_DIGITS_SIGN_IN.launch(signInIntent);
        });
    }

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created,
     * which the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> startActivityForResult_DIGITS_SIGN_IN =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Any result other than RESULT_OK, such as the user backing out, produces
                        // no callback.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            if (user == null) return;

                            // Passing true makes Firebase fetch a fresh ID token instead of a
                            // cached one; that token is what loginByPhoneNumber sends.
                            user.getIdToken(true).addOnCompleteListener(token -> {
                                if (!token.isSuccessful()) {
                                    // getString needs an attached fragment, so the error is
                                    // dropped when the activity is gone.
                                    if (getActivity() != null)
                                        mCallback.error(getString(R.string.login_failed), -1);
                                    return;
                                }
                                loginByPhoneNumber(token.getResult().getToken());
                            });


                        }
                    });

    private void setupActivityForResult() {
    }

    public void signInByHwId() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook SDK still delivers its result through this legacy path, so each result has
        // to be passed on to the manager here.
        super.onActivityResult(requestCode, resultCode, data);
        if (mFbCallbackManager != null)
            mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Sends the Firebase token to the server off the main thread and handles the reply in the
     * TaskRunner callback; a null token is ignored.
     */
    private void loginByPhoneNumber(String token) {
        if (token == null) return;
        mTaskRunner.executeAsync(() -> LoginServer.getInstance(getActivity()).loginByPhoneNumber(token),
                response -> {
                    // The fragment may have been detached while the request ran, and the later
                    // calls need an activity.
                    if (getActivity() == null) return;
                    int code;
                    // With no response, the user is signed out of FirebaseUI so the next attempt
                    // starts clean, and mCallback is not called.
                    if (response == null) {
                        AuthUI.getInstance().signOut(getActivity());
                        return;
                    }
                    code = response.getStatus().getCode();
                    switch (code) {
                        case 502: {
                            // Even with 502, success needs a ResultLoginUser as the first result;
                            // otherwise the error is reported with code 502.
                            if (response.getResults().size() >= 1 && response.getResults().get(0) instanceof ResultLoginUser) {
                                ResultLoginUser result = (ResultLoginUser) response.getResults().get(0);
                                // Login data is saved and book availability reloaded before
                                // success is reported.
                                LoginHelper.saveLoginData(getActivity(), result, "Digits");
                                BookAvailabilityHelper.getsInstance(getContext()).loadBooks();

                                mCallback.success(getString(R.string.login_success));
                            } else {
                                mCallback.error(getString(R.string.login_failed), code);
                            }
                            break;
                        }
                        case 5: {
                            mCallback.error(getString(R.string.facebook_link_already_taken_error), code);
                            break;
                        }
                        case 7: {
                            AccessToken.refreshCurrentAccessTokenAsync();
                            mCallback.error(getString(R.string.login_failed), code);
                            break;
                        }
                        default:
                            mCallback.error(getString(R.string.login_failed), code);
                            break;
                    }
                });
    }

    /**
     * Mirrors loginByPhoneNumber, with three differences: a waiting dialog is shown during the
     * request, every failure path logs out of Facebook, and a 502 reply without a ResultLoginUser
     * shows a toast instead of calling mCallback.
     */
    protected void loginByFacebook(final AccessToken accessToken) {
        IxtaraWaitingDialog.show(getActivity());
        mTaskRunner.executeAsync(() -> LoginServer.getInstance(getActivity()).loginByFacebook(accessToken.getToken()),
                response -> {
                    // The dialog is hidden before the detach check, so it never stays on screen
                    // after the fragment is gone.
                    IxtaraWaitingDialog.hide();

                    if (getContext() == null) return;
                    int code;
                    if (response == null) {
                        LoginManager.getInstance().logOut();
                        return;
                    }
                    code = response.getStatus().getCode();
                    switch (code) {
                        case 502: {
                            if (response.getResults().size() >= 1 && response.getResults().get(0) instanceof ResultLoginUser) {
                                ResultLoginUser result = (ResultLoginUser) response.getResults().get(0);
                                LoginHelper.saveLoginData(getActivity(), result, "Facebook");
                                BookAvailabilityHelper.getsInstance(getContext()).loadBooks();

                                // The profile picture URL is built from the access token's user id
                                // and downloaded asynchronously after the login is saved.
                                String url = "https://graph.facebook.com/" + accessToken.getUserId() + "/picture?type=large";
                                UserProfilePicture.getInstance(getActivity())
                                        .downloadProfilePictureAsync(url, true);
                                mCallback.success(getString(R.string.login_success));
                            } else {
                                // Only a toast is shown here; mCallback is not told of this
                                // failure.
                                LoginManager.getInstance().logOut();
                                Util.showToast(getActivity(), getString(R.string.login_failed));
                            }
                            break;
                        }
                        case 5: {
                            LoginManager.getInstance().logOut();
                            mCallback.error(getString(R.string.facebook_link_already_taken_error), code);
                            break;
                        }
                        case 7: {
                            LoginManager.getInstance().logOut();
                            mCallback.error(getString(R.string.login_failed), code);
                            break;
                        }
                        default:
                            LoginManager.getInstance().logOut();
                            mCallback.error(getString(R.string.login_failed), code);
                            break;
                    }
                });
    }

    /**
     * errorCode is either the server status code or -1 for a Facebook or Firebase SDK error.
     */
    interface SocialLoginCallback {
         /**
          * Called after the login data is saved, with the localized success text.
          */
         void success(@NonNull String message);
         void error(@NonNull String error, int errorCode);
    }

}
