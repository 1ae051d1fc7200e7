/*
 * Runs the account profile screen: it fills a set of profile widgets from the stored login user
 * and lets the user edit names, location and gender, and email and password through dialogs. A
 * widget shows a pending reward while an incomplete reward with its id remains in the user's
 * profile_rewards, and shows as done otherwise. Dialog results arrive through onSubmit and are
 * sent as parallel name and value arrays to the login server on a background task. On success the
 * returned user is saved to mLoginPrefs and setValues redraws the widgets. EventBus events refresh
 * the header between onStart and onStop.
 */
package co.ixtara.app.fragments;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static java.util.Objects.requireNonNull;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.InnerActivity;
import co.ixtara.app.R;
import co.ixtara.app.events.BalanceUpdatedEvent;
import co.ixtara.app.events.ProfileImageChangedEvent;
import co.ixtara.app.fragments.dialogs.BasicInfoDialog;
import co.ixtara.app.fragments.dialogs.ChangePasswordDialog;
import co.ixtara.app.fragments.dialogs.EmailPasswordDialog;
import co.ixtara.app.fragments.dialogs.ExtendedInfoDialog;
import co.ixtara.app.fragments.dialogs.ProfileInfoDialog;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.fragments.stats.UserProfileWidget;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.subscription.ResultSubscription;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.data.user.ResultProfileReward;
import co.ixtara.app.server.data.user.ResultUser;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.RatingSharedPreferences;
import co.ixtara.app.settings.StoreSettingsManager;
import co.ixtara.app.util.StoreUtil;
import co.ixtara.app.util.UserProfilePicture;
import co.ixtara.app.util.Util;
import co.ixtara.app.widgets.StatisticsWidget;
import co.ixtara.app.widgets.UserInfoWidget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Profile screen fragment that builds on the social-login base, whose mLoginPrefs and mLoginHelper
 * it reads. It receives dialog submissions as their ProfileInfoDialog.OnSubmit target.
 */
public class EditProfileFragment extends SocialLoginFragment implements ProfileInfoDialog.OnSubmit {

    private static final String TAG = "EditProfileFragment";
    /**
     * Parses the user's date_of_birth, such as "1990-04-23". Locale.US keeps the parse independent
     * of the device locale.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Property names, used both as keys sent to setProfileProperties and to match the property
     * field of pending rewards.
     */
    private static final String PROPERTY_VERIFIED = "verified";
    private static final String PROPERTY_EMAIL = "email";
    private static final String PROPERTY_NICKNAME = "nickname";
    private static final String PROPERTY_LASTNAME = "lastName";
    private static final String PROPERTY_FIRSTNAME = "firstName";
    private static final String PROPERTY_PASSWORD = "password";
    private static final String PROPERTY_GENDER = "gender";
    private static final String PROPERTY_DATE_OF_BIRTH = "date_of_birth";
    private static final String PROPERTY_COUNTRY = "country";
    private static final String PROPERTY_REGION = "region";
    private SwipeRefreshLayout mSwipeRefresh;
    private UserProfileWidget mUserProfileWidget;
    private View mSubscriptionContainer;
    private TextView mSubscribeNow;
    private TextView mSubscribedBadge;
    private UserInfoWidget mEmailPasswordWidget;
    private UserInfoWidget mPhoneWidget;
    private UserInfoWidget mBasicInfoWidget;
    private UserInfoWidget mExtendedInfoWidget;
    private UserInfoWidget mFacebookWidget;
    private StatisticsWidget mStatisticsWidget;

    /**
     * Runs the first lambda given to executeAsync asynchronously and passes its return value to
     * the second. Logout and all three profile submissions use it.
     */
    private final TaskRunner mTaskRunner = new TaskRunner();
    /**
     * Reward ids, matched against ResultProfileReward.reward_id to decide which widget a pending
     * reward belongs to.
     */
    private static final int BASIC_INFO_REWARD = 1;
    private static final int EXTENDED_INFO_REWARD = 2;
    private static final int EMAIL_PASSWORD_REWARD = 3;
    private static final int FACEBOOK_REWARD = 4;
    private static final int PHONE_REWARD = 6;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        // Link results from the social-login base. A success reloads the user so linked accounts
        // show as done; error code 5 gets a dialog that stays until closed, any other code a
        // toast.
        initSocialLogin(new SocialLoginCallback() {
            @Override
            public void success(String message) {
                Util.showToast(getActivity(), message);
                checkUpdateAndRefresh();
            }

            @Override
            public void error(String message, int code) {
                if (code == 5) {
                    showErrorMessage(message);
                } else {
                    Util.showToast(getActivity(), message);
                }
            }
        });

        // Starts an async user reload. Its callback reaches setValues, which relies on the widget
        // fields assigned below.
        checkUpdateAndRefresh();


        mUserProfileWidget = v.findViewById(R.id.user_profile_widget);
        mUserProfileWidget.setup(getChildFragmentManager());

        mSubscriptionContainer = v.findViewById(R.id.subscription_container);
        View mFileManagementContainer = v.findViewById(R.id.file_management_container);
        TextView mLogoutView = v.findViewById(R.id.logout);
        mSwipeRefresh = v.findViewById(R.id.swipeRefresh);
        mSubscribeNow = v.findViewById(R.id.subscribe_now);
        mSubscribedBadge = v.findViewById(R.id.subscribed_badge);
        mEmailPasswordWidget = v.findViewById(R.id.widget_email_password);
        mPhoneWidget = v.findViewById(R.id.widget_phone);
        // The phone widget stays hidden, although setValues still sets its reward and description.
        mPhoneWidget.setVisibility(GONE);
        mBasicInfoWidget = v.findViewById(R.id.widget_basic_info);
        mExtendedInfoWidget = v.findViewById(R.id.widget_extended_info);
        mFacebookWidget = v.findViewById(R.id.widget_facebook);
        // setValues must run after every widget field above is assigned, because it writes to all
        // of them.
        setValues();
        setEventHandlers();

        mLogoutView.setOnClickListener(view -> showLogoutDialog(mLoginPrefs));
        mSubscriptionContainer.setOnClickListener(view -> startActivity(InnerActivity.getSubscriptionDetails(getContext())));
        v.findViewById(R.id.settings).setOnClickListener(view -> startActivity(InnerActivity.getSettingsIntent(getContext())));
        mFileManagementContainer.setOnClickListener(view -> startActivity(InnerActivity.getFileManagementIntent(getContext())));
        v.findViewById(R.id.about).setOnClickListener(view -> startActivity(InnerActivity.getAboutIntent(getContext())));
        v.findViewById(R.id.rate).setOnClickListener(view -> showRatingDialog());
        v.findViewById(R.id.share).setOnClickListener(view -> share());
        v.findViewById(R.id.contact_us).setOnClickListener(v1 -> Util.showSendEmailDialog(getContext()));
        mStatisticsWidget = v.findViewById(R.id.statistics_widget);
        mStatisticsWidget.setOnClickListener(view -> startActivity(InnerActivity.getStatisticsIntent(getContext())));
        // Pull to refresh only reloads the statistics and subscription views.
        // setupStatisticsWidget also stops the spinner.
        mSwipeRefresh.setOnRefreshListener(() -> {
            setupStatisticsWidget();
            setSubscriptionStatus();
        });

        v.findViewById(R.id.ledger).setVisibility(GONE);
        mFileManagementContainer.setVisibility(VISIBLE);

        setSubscriptionStatus();
        setupStatisticsWidget();
        return v;
    }

    private void showErrorMessage(String message) {
        Builder builder = new Builder(getContext(), R.style.AlertDialogCustom);
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.close), null);
        builder.show();
    }

    /**
     * A user counts as subscribed when the stored balance holds more than one subscription entry.
     * "Subscribe now" shows only when subscriptions are enabled and the user is not subscribed. In
     * every other case, including subscriptions switched off, the badge shows instead.
     */
    private void setSubscriptionStatus() {
        ResultSubscription[] subscriptions = StoreSettingsManager.getInstance(getContext()).getBalance().subscriptions;
        boolean hasSubscription = subscriptions != null && subscriptions.length > 1;
        if (LoginSharedPreferences.getInstance(getContext()).isSubscriptionOn() && !hasSubscription) {
            mSubscribeNow.setVisibility(VISIBLE);
            mSubscribedBadge.setVisibility(GONE);
            mSubscribeNow.setOnClickListener(v -> startActivity(InnerActivity.getSubscriptionIntent(getContext(), false)));
        } else {
            mSubscribeNow.setVisibility(GONE);
            mSubscribedBadge.setVisibility(VISIBLE);
        }
    }

    private void setEventHandlers() {
        mExtendedInfoWidget.setOnClickListener(view -> handleExtendedInfoWidget());
        mBasicInfoWidget.setOnClickListener(view -> handleBasicInfoWidget());
        mEmailPasswordWidget.setOnClickListener(view -> handleEmailPasswordWidget());
    }

    /**
     * Opens the location and gender dialog, prefilled from the stored user. It does nothing when
     * the stored login has no user.
     */
    private void handleExtendedInfoWidget() {
        ExtendedInfoDialog extendedInfoDialog = new ExtendedInfoDialog();

        ResultLoginUser resultLoginUser = mLoginPrefs.getUser();
        ResultUser user = resultLoginUser.user;
        if (user == null) {
            return;
        }

        // With no saved country, the IP-based country is offered and marked as changed, so
        // submitting the dialog unchanged still saves it.
        extendedInfoDialog.setSelectedCountry(user.country == null ? user.country_via_ip : user.country);
        extendedInfoDialog.setCountryChanged(user.country == null);
        extendedInfoDialog.setSelectedRegion(user.region);
        extendedInfoDialog.setSex(user.gender);

        // The parsed birth date is kept in a local calendar. A malformed or empty date leaves the
        // calendar at the current time.
        Calendar calendar = Calendar.getInstance(Locale.US);
        if (user.date_of_birth != null && !user.date_of_birth.isEmpty()) {
            try {
                calendar.setTime(requireNonNull(SIMPLE_DATE_FORMAT.parse(user.date_of_birth)));
            } catch (ParseException ignored) {
            }
        }

        extendedInfoDialog.setReward(mExtendedInfoWidget.getReward());
        extendedInfoDialog.setOnSubmit(this);
        extendedInfoDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        extendedInfoDialog.show(requireActivity().getSupportFragmentManager(), "extended_profile");
    }

    /**
     * A verified user who already has a password gets the change-password dialog. Everyone else
     * gets the email and password dialog, and a null user gets nothing.
     */
    private void handleEmailPasswordWidget() {
        ResultLoginUser resultLoginUser = mLoginPrefs.getUser();
        ResultUser user = resultLoginUser.user;

        if (user != null && user.verified && user.passwordSet) {
            ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog();
            changePasswordDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            changePasswordDialog.show(requireActivity().getSupportFragmentManager(), "change-password");
        } else {
            if (user != null) {
                showEnterEmailDialog(user);
            }
        }
    }

    private void handleBasicInfoWidget() {
        ResultLoginUser resultLoginUser = mLoginPrefs.getUser();
        ResultUser user = resultLoginUser.user;
        if (user != null) {
            showBasicInfoDialog(user.firstName, user.lastName);
        }
    }

    /**
     * Permission results are forwarded to the profile widget.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mUserProfileWidget.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The saved email is offered only when email_set is true. Otherwise, or when it is empty, the
     * name of the helper's device account is used if there is one.
     */
    private void showEnterEmailDialog(ResultUser user) {
        String email = user.email_set ? user.email : "";
        if (email == null || email.isEmpty()) {
            Account account = mLoginHelper.getAccount();
            if (account != null)
                email = account.name;
        }
        EmailPasswordDialog emailPasswordDialog = new EmailPasswordDialog();
        emailPasswordDialog.setEmailVerified(user.verified);
        emailPasswordDialog.setEmail(email);
        emailPasswordDialog.setHasPassword(user.passwordSet);
        emailPasswordDialog.setReward(mEmailPasswordWidget.getReward());
        emailPasswordDialog.setOnSubmit(this);
        emailPasswordDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        emailPasswordDialog.show(requireActivity().getSupportFragmentManager(), "email-password");
    }

    /**
     * Both parameters arrive as the user's stored names: fullName carries the first name and
     * lastName the last name. A retry after a failed submit passes in the names the user had
     * typed. Any exception in building or showing the dialog ends in an error toast instead of a
     * crash.
     */
    private void showBasicInfoDialog(String fullName, String lastName) {
        try {
            ResultLoginUser resultLoginUser = mLoginPrefs.getUser();
            ResultUser user = resultLoginUser.user;
            if (user == null) {
                return;
            }
            BasicInfoDialog basicInfoDialog = new BasicInfoDialog();
            // Split the full name into first and last name when either part is missing
            if (user.fullName != null && user.fullName.contains(" ") && (fullName.isEmpty() || lastName.isEmpty())) {
                // Splits at the last space, so "ab cd ef" gives first name "ab cd" and last name
                // "ef". A part is filled from the split only when the stored one is empty, and is
                // then flagged as changed so submit sends it.
                int lastIndexOfSpace = user.fullName.lastIndexOf(' ');
                fullName = requireNonNull(user.firstName).isEmpty() ? user.fullName.substring(0, lastIndexOfSpace) : user.firstName;
                basicInfoDialog.setFirstNameChanged(user.firstName.isEmpty());
                lastName = user.lastName.isEmpty() ? user.fullName.substring(lastIndexOfSpace + 1) : user.lastName;
                basicInfoDialog.setLastNameChanged(user.lastName.isEmpty());
            }
            basicInfoDialog.setFirstName(fullName);
            basicInfoDialog.setLastName(lastName);
            basicInfoDialog.setNickname(user.nickname);
            basicInfoDialog.setReward(mBasicInfoWidget.getReward());
            basicInfoDialog.setOnSubmit(this);
            basicInfoDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            basicInfoDialog.show(requireActivity().getSupportFragmentManager(), "basic-info");
        } catch (Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Redraws the whole screen from the stored login user: balance, subscription state, avatar,
     * the five reward widgets and the profile header. It returns early without touching the views
     * when no user is stored.
     */
    private void setValues() {
        ResultLoginUser resultLoginUser = mLoginPrefs.getUser();
        if (resultLoginUser == null || resultLoginUser.user == null) {
            return;
        }
        setBalanceValue();
        setSubscriptionStatus();
        ResultUser user = resultLoginUser.user;
        downloadProfilePicture(user.avatar);

        Map<Integer, List<ResultProfileReward>> rewards = getRemainingRewards(resultLoginUser);

        setBasicInfoWidget(rewards, user);

        setExtendedInfoWidget(rewards, user);

        setEmailPasswordWidget(rewards, user);

        setFacebookWidget(rewards);

        setPhoneWidget(rewards, user);

        mUserProfileWidget.loadContent();
    }

    private void downloadProfilePicture(String avatar) {
        if (!TextUtils.isEmpty(avatar)) {
            UserProfilePicture.getInstance(getActivity()).downloadProfilePictureAsync(avatar, false);
        }
    }

    /**
     * Groups rewards that are not yet complete by reward_id, keeping their order. For example,
     * entries {id 1, incomplete}, {id 3, "email", incomplete}, {id 3, "password", incomplete} and
     * {id 1, complete} give {1: [first], 3: [email, password]}. The setters below treat a missing
     * key as done.
     */
    private Map<Integer, List<ResultProfileReward>> getRemainingRewards(ResultLoginUser resultLoginUser) {
        Map<Integer, List<ResultProfileReward>> profileRewards = new ArrayMap<>(6);
        for (ResultProfileReward profileReward : resultLoginUser.profile_rewards) {
            if (!profileReward.complete) {
                List<ResultProfileReward> rewards = profileRewards.computeIfAbsent(profileReward.reward_id, k -> new LinkedList<>());
                rewards.add(profileReward);
            }
        }
        mFacebookWidget.setSeparatorVisibility(GONE);
        return profileRewards;
    }

    private void setBasicInfoWidget(Map<Integer, List<ResultProfileReward>> profile_rewards, ResultUser user) {
        if (profile_rewards.containsKey(BASIC_INFO_REWARD)) {
            mBasicInfoWidget.setDone(false);
            // The first pending entry for the id sets the displayed reward amount.
            float amount = requireNonNull(profile_rewards.get(BASIC_INFO_REWARD)).get(0).amount;
            mBasicInfoWidget.setReward(amount);

        } else {
            mBasicInfoWidget.setDone(true);
            mBasicInfoWidget.setReward(0);
            // When done, the description reads "first last (@nickname)".
            mBasicInfoWidget.setDescription(String.format("%s %s (@%s)", user.firstName, user.lastName, user.nickname));
        }
    }

    private void setExtendedInfoWidget(Map<Integer, List<ResultProfileReward>> profile_rewards, ResultUser user) {
        if (profile_rewards.containsKey(EXTENDED_INFO_REWARD)) {
            mExtendedInfoWidget.setDone(false);
            float amount = requireNonNull(profile_rewards.get(EXTENDED_INFO_REWARD)).get(0).amount;
            mExtendedInfoWidget.setReward(amount);
        } else {
            mExtendedInfoWidget.setDone(true);
            mExtendedInfoWidget.setReward(0);
            // The done description reads "region - country" using the Arabic names. A missing part
            // becomes a single space.
            mExtendedInfoWidget.setDescription(String.format("%s - %s", user.region != null ? user.region.name_ar : " ", user.country != null ? user.country.name_ar : " "));
        }
    }

    private void setEmailPasswordWidget(Map<Integer, List<ResultProfileReward>> profile_rewards, ResultUser user) {
        if (profile_rewards.containsKey(EMAIL_PASSWORD_REWARD)) {
            mEmailPasswordWidget.setDone(false);
            List<ResultProfileReward> rewards = profile_rewards.get(EMAIL_PASSWORD_REWARD);
            mEmailPasswordWidget.setReward(rewards.get(0).amount);
            // The first email or verified entry fixes the description and stops the loop. A
            // password entry only sets it and keeps looking, so [password, verified] ends with the
            // "not confirmed" text.
            for (ResultProfileReward result : rewards) {
                if (result.property.equalsIgnoreCase(PROPERTY_EMAIL)) {
                    mEmailPasswordWidget.setDescription(getString(R.string.add_email_create_password));
                    break;
                } else if (result.property.equalsIgnoreCase(PROPERTY_VERIFIED)) {
                    mEmailPasswordWidget.setDescription(getString(R.string.email_not_confirmed));
                    break;
                } else if (result.property.equalsIgnoreCase(PROPERTY_PASSWORD)) {
                    mEmailPasswordWidget.setDescription(getString(R.string.create_password));
                }
            }
        } else {
            mEmailPasswordWidget.setDone(true);
            mEmailPasswordWidget.setReward(0);
            mEmailPasswordWidget.setDescription(String.format("%s (%s)", getString(R.string.reg_change_password), user.email));
        }
    }

    private void setFacebookWidget(Map<Integer, List<ResultProfileReward>> profile_rewards) {
        if (profile_rewards.containsKey(FACEBOOK_REWARD)) {
            mFacebookWidget.setDone(false);
            float amount = requireNonNull(profile_rewards.get(FACEBOOK_REWARD)).get(0).amount;
            mFacebookWidget.setReward(amount);
            // While pending, the widget is handed to the Facebook link setup. Once done, its click
            // listener is removed so it can no longer start a link.
            setupFacebook(mFacebookWidget);
        } else {
            mFacebookWidget.setDone(true);
            mFacebookWidget.setReward(0);
            mFacebookWidget.setOnClickListener(null);
            mFacebookWidget.setDescription(getString(R.string.facebook_link_success));
        }
    }

    private void setPhoneWidget(Map<Integer, List<ResultProfileReward>> profile_rewards, ResultUser user) {
        if (profile_rewards.containsKey(PHONE_REWARD)) {
            mPhoneWidget.setDone(false);
            float amount = requireNonNull(profile_rewards.get(PHONE_REWARD)).get(0).amount;
            mPhoneWidget.setReward(amount);
            // Same pattern as Facebook, using the phone link setup. The done text appends
            // user.mobile.
            setupDigits(mPhoneWidget);
        } else {
            mPhoneWidget.setDone(true);
            mPhoneWidget.setReward(0);
            mPhoneWidget.setOnClickListener(null);
            mPhoneWidget.setDescription(getString(R.string.phone_link_success) + " " + user.mobile);
        }
    }

    /**
     * The parameter shadows the mLoginPrefs field, and callers pass that field. Logout runs only
     * from the positive button.
     */
    private void showLogoutDialog(
            final LoginSharedPreferences mLoginPrefs) {
        DialogInterface.OnClickListener listener = (dialog, which) -> preformLogout(mLoginPrefs);
        new Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(R.string.logout_dialog_title)
                .setMessage(R.string.logout_dialog_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.logout, listener)
                .show();
    }

    /**
     * Server logout and clearing of the stored login run off the main thread, behind the waiting
     * dialog.
     */
    private void preformLogout(final LoginSharedPreferences mLoginPrefs) {
        IxtaraWaitingDialog.show(getActivity());
        mTaskRunner.executeAsync(() -> {
            LoginServer.getInstance(getContext()).logout();
            mLoginPrefs.logout(getActivity());
            return null;
        }, result -> {
            // The screen switch waits 3000 ms after the background logout has finished. After the
            // delay an anonymous user is registered and the activity is replaced by AccountActivity.
            final Handler h = new Handler();
            h.postDelayed(() -> {
                IxtaraWaitingDialog.hide();

                mLoginHelper.registerAnonymousUser();
                Util.showToast(getActivity(), getString(R.string.logout_success));
                Intent intent = new Intent(getActivity(), AccountActivity.class);
                // The current activity is finished before AccountActivity starts, so back does not
                // return to this screen.
                intent.putExtra("type", 3);
                requireActivity().finish();
                startActivity(intent);
            }, 3000);
        });
    }


    /**
     * Without a stored access token there is no user to reload. The callback ignores failures and
     * results that arrive after the fragment has been detached.
     */
    private void checkUpdateAndRefresh() {
        if (LoginSharedPreferences.getInstance(getContext()).getUserAccessToken() == null) {
            return;
        }
        mLoginHelper.updateUser((success, code) -> {
            if (!isAdded())
                return;
            if (!success)
                return;
            setValues();
        });
    }

    /**
     * Tag 1 is the basic-info dialog, 2 location and gender, 3 email and password. Any other tag
     * is ignored.
     */
    @Override
    public void onSubmit(ProfileInfoDialog dialog, int tag) {
        switch (tag) {
            case 1:
                submit((BasicInfoDialog) dialog);
                break;
            case 2:
                submit((ExtendedInfoDialog) dialog);
                break;
            case 3:
                submit((EmailPasswordDialog) dialog);
                break;
        }
    }

    private void submit(EmailPasswordDialog dialog) {
        // Nothing to send: the email is already verified, so it is never resent, and no password
        // was entered.
        if (dialog.getEmailVerified() && dialog.getPassword().isEmpty()) {
            return;
        }
        IxtaraWaitingDialog.show(getActivity());
        mTaskRunner.executeAsync(() -> {
            // Names and values are parallel lists, so entry i of each forms one property. The
            // email is added only while unverified, and the password only when entered.
            List<String> propertyName = new LinkedList<>();
            List<String> propertyValue = new LinkedList<>();

            if (!(dialog.getEmailVerified()) && !dialog.getEmail().isEmpty()) {
                propertyName.add(PROPERTY_EMAIL);
                propertyValue.add(dialog.getEmail());

            }
            if (!dialog.getPassword().isEmpty()) {
                propertyName.add(PROPERTY_PASSWORD);
                propertyValue.add(dialog.getPassword());
            }
            ServerResponse response = LoginServer.getInstance(getActivity()).setProfileProperties(propertyName.toArray(new String[propertyName.size()]), propertyValue.toArray(new String[propertyValue.size()]));
            // The balance is refreshed after the update on the same background task.
            StoreUtil.refreshBalanceAndPayments(getActivity());
            return response;
        }, response -> {
            IxtaraWaitingDialog.hide();
            // The fragment may have been detached while the request ran. The waiting dialog is
            // still hidden first.
            if (!isAdded())
                return;
            if (response == null) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            } else if (!response.getResults().isEmpty() && response.getResults().get(0) instanceof ResultLoginUser) {
                ResultLoginUser result = (ResultLoginUser) response.getResults().get(0);
                mLoginPrefs.setUser(result);
                setValues();
                if(dialog instanceof EmailPasswordDialog)
                    showErrorMessage("الرجاء التحقق من صندوق بريدك");
            } else if (response.getStatus().getCode() == 5) {
                Toast.makeText(getActivity(), R.string.email_already_taken, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only fields the dialog marks as changed are sent. With none changed, no request is made.
     */
    private void submit(BasicInfoDialog dialog) {
        if (!dialog.isFirstNameChanged() && !dialog.isLastNameChanged() && !dialog.isNicknameChanged()) {
            return;
        }
        IxtaraWaitingDialog.show(getActivity());
        mTaskRunner.executeAsync(() -> {
            List<String> propertyName = new LinkedList<>();
            List<String> propertyValue = new LinkedList<>();

            if (dialog.isFirstNameChanged()) {
                propertyName.add(PROPERTY_FIRSTNAME);
                propertyValue.add(dialog.getFirstName());
            }
            if (dialog.isLastNameChanged()) {
                propertyName.add(PROPERTY_LASTNAME);
                propertyValue.add(dialog.getLastName());
            }
            if (dialog.isNicknameChanged()) {
                propertyName.add(PROPERTY_NICKNAME);
                propertyValue.add(dialog.getNickname());
            }
            ServerResponse response = LoginServer.getInstance(getActivity()).setProfileProperties(propertyName.toArray(new String[propertyName.size()]), propertyValue.toArray(new String[propertyValue.size()]));
            StoreUtil.refreshBalanceAndPayments(getActivity());
            return response;
        }, response -> {
            IxtaraWaitingDialog.hide();
            if (!isAdded())
                return;
            // A null response or status code 5, which is reported as the nickname being taken,
            // reopens the dialog with the typed names so the user can retry.
            if (response == null) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                showBasicInfoDialog(dialog.getFirstName(), dialog.getLastName());
            } else if (!response.getResults().isEmpty() && response.getResults().get(0) instanceof ResultLoginUser) {
                ResultLoginUser result = (ResultLoginUser) response.getResults().get(0);
                mLoginPrefs.setUser(result);
                setValues();
            } else if (response.getStatus().getCode() == 5) {
                Toast.makeText(getActivity(), R.string.nickname_already_taken, Toast.LENGTH_SHORT).show();
                showBasicInfoDialog(dialog.getFirstName(), dialog.getLastName());
            } else {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends only the changed location and gender fields. The region id is turned into a string,
     * and the country id is added as it is.
     */
    private void submit(ExtendedInfoDialog dialog) {
        if (!dialog.isCountryChanged() && !dialog.isRegionChanged() && !dialog.isSexChanged()) {
            return;
        }
        IxtaraWaitingDialog.show(getActivity());
        taskRunner.executeAsync(() -> {
            List<String> propertyName = new LinkedList<>();
            List<String> propertyValue = new LinkedList<>();

            if (dialog.isCountryChanged()) {
                propertyName.add(PROPERTY_COUNTRY);
                propertyValue.add(dialog.getSelectedCountry().id);
            }
            if (dialog.isRegionChanged()) {
                propertyName.add(PROPERTY_REGION);
                propertyValue.add(String.valueOf(dialog.getSelectedRegion().id));
            }
            if (dialog.isSexChanged()) {
                propertyName.add(PROPERTY_GENDER);
                propertyValue.add(dialog.getSex());
            }

            ServerResponse response = LoginServer.getInstance(getActivity()).setProfileProperties(propertyName.toArray(new String[propertyName.size()]), propertyValue.toArray(new String[propertyValue.size()]));
            StoreUtil.refreshBalanceAndPayments(getActivity());
            return response;
        }, response -> {
            IxtaraWaitingDialog.hide();
            // Unlike the other submits, this one checks for an activity rather than isAdded. Every
            // failure shape collapses into one error toast.
            if (getActivity() == null) return;
            if (response == null || response.getResults().isEmpty() || !(response.getResults().get(0) instanceof ResultLoginUser)) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
            ResultLoginUser result = (ResultLoginUser) response.getResults().get(0);
            mLoginPrefs.setUser(result);
            setValues();
        });
    }


    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop pairs with registering in onStart, so events reach the fragment
        // only while it is started.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both subscribers are sticky, so registering here immediately delivers the last posted
        // balance and picture events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Balance and statistics are refreshed on every resume, as well as on events.
        setBalanceValue();
        setupStatisticsWidget();
    }

    private void setupStatisticsWidget() {
        mStatisticsWidget.refreshStats();
        // The swipe spinner is stopped 500 ms later, whether or not refreshStats has finished.
        new Handler().postDelayed(() -> mSwipeRefresh.setRefreshing(false), 500);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BalanceUpdatedEvent event) {
        // Sticky delivery can arrive before the views exist or after detachment, so both cases are
        // skipped.
        if (!isAdded() || mUserProfileWidget == null) {
            return;
        }
        mUserProfileWidget.loadContent();
        setBalanceValue();
    }

    /**
     * The subscription row uses the same more-than-one-entry rule as setSubscriptionStatus, which
     * it then calls to update the button and badge.
     */
    private void setBalanceValue() {
        StoreSettingsManager storeSettingsManager = StoreSettingsManager.getInstance(getContext());
        ResultSubscription[] subscriptions = storeSettingsManager.getBalance().subscriptions;
        mSubscriptionContainer.setVisibility(subscriptions != null && subscriptions.length > 1 ? VISIBLE : GONE);
        setSubscriptionStatus();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ProfileImageChangedEvent event) {
        // Any exception from reloading the header is printed and swallowed.
        try {
            if (mUserProfileWidget != null)
                mUserProfileWidget.loadContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSendEmailDialog() {
        Util.showSendEmailDialog(getActivity());
    }

    /**
     * Shares plain text through the system chooser, with no chooser title.
     */
    void share() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, requireActivity().getString(R.string.share_text) + "\nhttp://link.example/app");
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Prefers the Google Play Store app by launching its handling activity explicitly, with flags
     * so it opens in its own task, cleared to the top. If no installed activity belongs to that
     * package, the web store page is opened instead.
     */
    private void openGooglePlayStore() {
        if (getContext() == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "co.ixtara.app"));
        List<ResolveInfo> potentialActivities = getContext().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : potentialActivities) {
            String packageName = info.activityInfo.applicationInfo.packageName;
            if (packageName.equals("com.android.vending")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                startActivity(intent);
                return;
            }
        }

        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + "co.ixtara.app");
        intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }


    /**
     * Builds the custom rating dialog. Dismissing it any other way resets the rate prompt through
     * the dismiss listener.
     */
    void showRatingDialog() {
        Builder builder = new Builder(getActivity(), R.style.AlertDialogCustom);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.rating_dialog, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(dialog1 -> RatingSharedPreferences.getInstance(getActivity()).resetAppRateDialog());
        // "Like" and "unlike" stop future prompts. Each clears the dismiss listener before
        // dismissing, so the reset does not undo that.
        view.findViewById(R.id.like_view).setOnClickListener(v -> {
            openGooglePlayStore();
            RatingSharedPreferences.getInstance(getActivity()).setShowRateDialog(false);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });

        view.findViewById(R.id.unlike_view).setOnClickListener(v -> {
            showSendEmailDialog();
            RatingSharedPreferences.getInstance(getActivity()).setShowRateDialog(false);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });

        // The "do not ask" option and its separator are hidden, leaving three choices.
        LinearLayout doNotAskView = view.findViewById(R.id.do_not_ask_view);
        doNotAskView.setVisibility(GONE);
        view.findViewById(R.id.do_not_ask_view_separator).setVisibility(GONE);

        // "Ask later" resets the prompt itself, then clears the listener so the reset is not
        // repeated on dismiss.
        view.findViewById(R.id.ask_later_view).setOnClickListener(v -> {
            RatingSharedPreferences.getInstance(getActivity()).resetAppRateDialog();
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });
        dialog.show();
    }
}
