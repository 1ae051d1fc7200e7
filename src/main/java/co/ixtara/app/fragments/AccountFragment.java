/*
 * Entry screen for signing in or registering. When a stored user and installation token both
 * exist, onCreateView builds the screen at once. Otherwise it launches LoadingActivity first and
 * builds the screen only after that returns RESULT_OK. setup wires the inherited social login,
 * warns when the account has more devices than its limit, fills a tabbed pager and opens
 * AccountActivity in login (type 1) or register (type 2) mode. Results from AccountActivity either
 * finish the host, going through MainActivity when setGotoMain(true) was called, or reopen
 * AccountActivity in the other mode.
 */
package co.ixtara.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewpager.widget.ViewPager;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.LoadingActivity;
import co.ixtara.app.MainActivity;
import co.ixtara.app.R;
import co.ixtara.app.adapters.CouchScreenAdapter;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.Util;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AccountFragment extends SocialLoginFragment {

    /**
     * Holds the inflated view only while LoadingActivity is running. It stays null when the screen
     * was built at once.
     */
    private View mRootView;
    private ActivityResultLauncher<Intent> startActivityForResultLogin;
    private ActivityResultLauncher<Intent> startActivityForResultLoading;
    /**
     * Set through setGotoMain before the fragment is shown; closeActivity reads it to decide
     * whether to open MainActivity.
     */
    private boolean mGotoMain = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        requireActivity().setTitle(getString(R.string.ixtara_account));
        // Both launchers must be registered before anything is launched, including the
        // LoadingActivity launch a few steps below.
        setupActivityResult();
        LoginSharedPreferences loginSharedPreferences = LoginSharedPreferences.getInstance(getActivity());
        // Both the user and the installation token must be present. If either is null, the loading
        // path runs.
        if (loginSharedPreferences.getUser() != null && loginSharedPreferences.getInstallationToken() != null) {
            setup(rootView);
        } else {
            Intent intent = new Intent(getActivity(), LoadingActivity.class);
            startActivityForResultLoading.launch(intent);
            // Kept so the loading result callback can build the screen on this view later.
            mRootView = rootView;
        }
        return rootView;
    }

    private void setupActivityResult() {
        startActivityForResultLogin = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                // A missing "action" extra, or a result other than RESULT_OK, leaves the screen
                // unchanged.
                if (data != null && data.hasExtra("action")) {
                    Intent intent = new Intent(getActivity(), AccountActivity.class);

                    // Action 0 passes RESULT_OK to the host and closes it. Action 1 reopens
                    // AccountActivity in register mode (type 2) and action 2 reopens it in login
                    // mode (type 1). Any other value does nothing. Reopening uses this same
                    // launcher, so the next result comes back through this switch again.
                    switch (data.getIntExtra("action", 0)) {
                        case 0:
                            requireActivity().setResult(Activity.RESULT_OK);
                            closeActivity();
                            break;
                        case 1:
                            intent.putExtra("type", 2);
                            startActivityForResultLogin.launch(intent);
                            break;
                        case 2:
                            intent.putExtra("type", 1);
                            startActivityForResultLogin.launch(intent);
                            break;
                    }
                }
            }
        });

        startActivityForResultLoading = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                // The null check stops a second build when the screen was already set up directly.
                if (mRootView != null) {
                    setup(mRootView);
                }
            }
        });
    }

    private void setup(View rootView) {
        // On success the message is toasted and the stored user is read again. Failures are
        // ignored in this callback.
        initSocialLogin(new SocialLoginCallback() {
            @Override
            public void success(String message) {
                Util.showToast(getActivity(), message);
                ResultLoginUser resultLoginUser = LoginSharedPreferences.getInstance(getContext()).getUser();
                // For example, 4 devices with a device_limit of 3 opens the devices dialog, while
                // 3 devices with a limit of 3 closes the activity.
                if (resultLoginUser.devices.length > resultLoginUser.user.device_limit) {
                    showDevicesDialog(resultLoginUser.devices);
                } else {
                    closeActivity();
                }
            }

            @Override
            public void error(String message, int requestType) {
            }
        });

        TextView loginButton = rootView.findViewById(R.id.login_button);
        TextView registerButton = rootView.findViewById(R.id.register_button);

        ResultLoginUser user = LoginSharedPreferences.getInstance(getContext()).getUser();
        // The same device check runs for an already stored user. A null user skips it.
        if (user != null && user.devices.length > user.user.device_limit) {
            showDevicesDialog(user.devices);
        }

        ViewPager viewPager = rootView.findViewById(R.id.view_pager);
        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);

        CouchScreenAdapter mViewPagerAdapter = new CouchScreenAdapter(getChildFragmentManager(), getContext());
        viewPager.setAdapter(mViewPagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        rootView.findViewById(R.id.later).setOnClickListener(view1 -> {
            requireActivity().finish();
            // getCurrentItem is zero-based, so the +1 logs the page as the user sees it: the third
            // page logs 3.
            logSkipIntro(viewPager.getCurrentItem() + 1);
        });

        loginButton.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), AccountActivity.class);
            intent.putExtra("type", 1);
            // Passes the same 1-based page number the skip event uses.
            intent.putExtra("couching_page_number", viewPager.getCurrentItem() + 1);
            startActivityForResultLogin.launch(intent);
        });

        registerButton.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), AccountActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("couching_page_number", viewPager.getCurrentItem() + 1);
            startActivityForResultLogin.launch(intent);
        });

    }

    /**
     * Returns early when detached. Otherwise it logs a "skip_intro" event with the stored user id
     * and the page as a string.
     */
    private void logSkipIntro(int page) {
        if (getContext() == null) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle bundle = new Bundle();
        LoginSharedPreferences loginSharedPreferences = LoginSharedPreferences.getInstance(getContext());
        bundle.putString("user_id", loginSharedPreferences.getUserId());
        bundle.putString("page", String.valueOf(page));
        firebaseAnalytics.logEvent("skip_intro", bundle);
    }

    private void closeActivity() {
        if (mGotoMain) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainActivity in the
            // task instead of stacking a new one on top of them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // The host is finished in both cases.
        requireActivity().finish();
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public AccountFragment setGotoMain(boolean gotoMain) {
        this.mGotoMain = gotoMain;
        return this;
    }
}
