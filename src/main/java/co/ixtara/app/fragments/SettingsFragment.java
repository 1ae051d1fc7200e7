/*
 * Lets the user toggle reader and notification preferences. Each switch change is written straight
 * to SettingsManager, and the notification switches also send a OneSignal tag of "1" or "0". When
 * the view is built it snapshots the reader settings. On leaving, closeActivity compares the
 * current values with that snapshot and returns RESULT_OK to the calling activity only if one of
 * them changed. Page-number, page-flip and skip-time choices open dialogs on the activity's
 * fragment manager. The flag mShowAdditionalSettings, set by the caller and kept across state
 * saves, decides whether back closes the activity.
 */
package co.ixtara.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import co.ixtara.app.InnerActivity;
import co.ixtara.app.NeedsToHandleBack;
import co.ixtara.app.R;
import co.ixtara.app.fragments.dialogs.PageOptionsDialog;
import co.ixtara.app.fragments.dialogs.SkipTimeDialog;
import co.ixtara.app.settings.SettingsManager;

import com.onesignal.OneSignal;

import dialog.PageFlipDialog;

public class SettingsFragment extends Fragment implements NeedsToHandleBack {
    private SettingsManager settingsManager;
    private static final String STATE_SHOW_ADDITIONAL_SETTINGS = "mShowAdditionalSettings";
    /**
     * Defaults to true; onCreateView restores it from the saved bundle, so a value given through
     * setShowAdditionalSettings survives recreation.
     */
    private boolean mShowAdditionalSettings = true;

    public void setShowAdditionalSettings(boolean showAdditionalSettings) {
        this.mShowAdditionalSettings = showAdditionalSettings;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOW_ADDITIONAL_SETTINGS, mShowAdditionalSettings);
    }

    private SwitchCompat mUseVolumeKeys;
    private SwitchCompat mKeepAwake;
    private SwitchCompat mNotification;
    private SwitchCompat quotesNotification;
    private SwitchCompat newBooksNotification;
    private SwitchCompat mProgressBar;
    private View mStorage;
    private View mLedger;

    /**
     * These snapshots are taken in setDefaultValues and compared in closeActivity. Notification
     * settings are not snapshotted, so changing only those gives RESULT_CANCELED.
     */
    private boolean mUseVolumeKeysOldValue, mKeepAwakeOldValue;
    private boolean mProgressBarOldValue;
    private int selectedPagerAnimation;
    private int mAudioSkipTimeOldValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsManager = SettingsManager.getInstance(getActivity());
        if (savedInstanceState != null) {
            mShowAdditionalSettings = savedInstanceState.getBoolean(STATE_SHOW_ADDITIONAL_SETTINGS, mShowAdditionalSettings);
        }
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        setTitle();
        // Views must be bound first, because setUi, setDefaultValues and setListeners all use
        // these fields.
        initializeViews(view);
        setUi();
        // Initial states are set before any listener is attached. Otherwise these setChecked calls
        // would fire the notification switches' checked-change listeners, which store the values
        // again and send OneSignal tags.
        setDefaultValues();
        setListeners(view);
        // Needed for onOptionsItemSelected to receive the toolbar home item.
        setHasOptionsMenu(true);
        return view;
    }

    private void setListeners(View view) {
        // The notification switches react to every change of checked state, including the
        // setChecked calls in the row handlers below.
        mNotification.setOnCheckedChangeListener((compoundButton, b) -> onNotificationCheckedChanged(b));

        quotesNotification.setOnCheckedChangeListener((compoundButton, b) -> onQuotesNotificationCheckedChanged(b));
        newBooksNotification.setOnCheckedChangeListener((compoundButton, b) -> onNewBooksNotificationCheckedChanged(b));
        // The row handler flips the switch and persists the new state. A tap on the switch
        // itself has already flipped it, so only the new state is persisted.
        mUseVolumeKeys.setOnClickListener(v -> settingsManager.setVolumeUpDown(mUseVolumeKeys.isChecked()));
        // The reader switches use click listeners instead, which setChecked does not trigger, so
        // setting them in code never writes to settings.
        mKeepAwake.setOnClickListener(v -> settingsManager.setKeepAwake(mKeepAwake.isChecked()));
        mProgressBar.setOnClickListener(v -> settingsManager.setProgressBar(mProgressBar.isChecked()));
        mStorage.setOnClickListener(this::onStorageClickListener);
        mLedger.setOnClickListener(this::onLedgerClicked);
        view.findViewById(R.id.data_privacy_preferences).setOnClickListener(this::onDataPreferencesClicked);
        view.findViewById(R.id.notificationEnable).setOnClickListener(this::onNotificationEnableClicked);
        view.findViewById(R.id.quotesNotificationEnable).setOnClickListener(this::onQuotesNotificationEnableClicked);
        view.findViewById(R.id.newBooksNotificationEnable).setOnClickListener(this::onNewBooksNotificationEnableClicked);
        view.findViewById(R.id.volumeUsed).setOnClickListener(this::onVolumeUsedClicked);
        view.findViewById(R.id.keepAwake).setOnClickListener(this::onKeepAwakeClicked);
        view.findViewById(R.id.enableProgress).setOnClickListener(this::onProgressEnabledClicked);
        view.findViewById(R.id.page_number).setOnClickListener(v -> showPagesOptionsDialog());
        view.findViewById(R.id.reader_animation).setOnClickListener(v -> showPageFlipDialog());
        view.findViewById(R.id.player_skip_time).setOnClickListener(v -> showSkipTimeDialog());
    }

    private void showPageFlipDialog() {
        PageFlipDialog dialog = new PageFlipDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The chosen animation is stored directly in settings, and closeActivity later compares it
        // with selectedPagerAnimation. requireActivity throws if the fragment is detached, unlike
        // the null checks in the other dialog helpers.
        dialog.listener = settingsManager::setAnimation;
        dialog.show(requireActivity().getSupportFragmentManager(), "tag");
    }

    private void onNotificationCheckedChanged(boolean checked) {
        settingsManager.setEnableNotification(checked);
        OneSignal.sendTag("promo", checked ? "1" : "0");
    }

    private void onQuotesNotificationCheckedChanged(boolean checked) {
        settingsManager.setQuotesEnableNotification(checked);
        OneSignal.sendTag("quotes", checked ? "1" : "0");

    }

    private void onNewBooksNotificationCheckedChanged(boolean checked) {
        settingsManager.setNewBooksEnableNotification(checked);
        OneSignal.sendTag("new_books", checked ? "1" : "0");
    }

    private void onVolumeUsedClicked(View view) {
        // The row tap flips the switch and then stores the value read back from it; for example,
        // an unchecked switch becomes checked and true is stored.
        mUseVolumeKeys.setChecked(!mUseVolumeKeys.isChecked());
        settingsManager.setVolumeUpDown(mUseVolumeKeys.isChecked());
    }

    private void onKeepAwakeClicked(View view) {
        mKeepAwake.setChecked(!mKeepAwake.isChecked());
        settingsManager.setKeepAwake(mKeepAwake.isChecked());
    }

    private void onProgressEnabledClicked(View view) {
        mProgressBar.setChecked(!mProgressBar.isChecked());
        settingsManager.setProgressBar(mProgressBar.isChecked());
    }

    private void onNotificationEnableClicked(View view) {
        // setChecked changes the state, so the switch's checked-change listener also stores and
        // tags the same value before this handler repeats both steps.
        mNotification.setChecked(!mNotification.isChecked());
        settingsManager.setEnableNotification(mNotification.isChecked());
        OneSignal.sendTag("promo", mNotification.isChecked() ? "1" : "0");
    }

    private void onQuotesNotificationEnableClicked(View view) {
        quotesNotification.setChecked(!quotesNotification.isChecked());
        settingsManager.setQuotesEnableNotification(quotesNotification.isChecked());
        OneSignal.sendTag("quotes", quotesNotification.isChecked() ? "1" : "0");
    }

    private void onNewBooksNotificationEnableClicked(View view) {
        newBooksNotification.setChecked(!newBooksNotification.isChecked());
        settingsManager.setNewBooksEnableNotification(newBooksNotification.isChecked());
        OneSignal.sendTag("new_books", newBooksNotification.isChecked() ? "1" : "0");
    }


    private void onStorageClickListener(View view) {

        // With no attached context no intent can be built, so the tap is ignored.
        if (getContext() == null) return;
        startActivity(InnerActivity.getFileManagementIntent(getContext()));
    }


    private void onLedgerClicked(View view) {
        if (getContext() != null) {
            getContext().startActivity(InnerActivity.getChargeBalanceIntent(getContext()));
        }
    }

    private void onDataPreferencesClicked(View view) {
        if (getContext() != null) {
            getContext().startActivity(InnerActivity.getDataPreferencesFragment(getContext()));
        }
    }


    private void initializeViews(View view) {
        mUseVolumeKeys = view.findViewById(R.id.isVolumeUsed);
        mKeepAwake = view.findViewById(R.id.isKeepAwakeUsed);
        mNotification = view.findViewById(R.id.isNotificationEnabled);
        quotesNotification = view.findViewById(R.id.isQoutesNotificationEnabled);
        newBooksNotification = view.findViewById(R.id.isNewBooksNotificationEnabled);
        mProgressBar = view.findViewById(R.id.isProgressEnabled);
        mStorage = view.findViewById(R.id.file_management_container);
        mLedger = view.findViewById(R.id.balance_view);
    }

    private void setUi() {
        // The ledger row is always shown and the storage row always hidden, whatever the stored
        // settings.
        mLedger.setVisibility(View.VISIBLE);
        mStorage.setVisibility(View.GONE);
    }

    private void setDefaultValues() {
        // The old values are read here, when the screen opens, so later changes show up as
        // differences in closeActivity.
        mKeepAwakeOldValue = settingsManager.getKeepAwake();
        mUseVolumeKeysOldValue = settingsManager.getVolumeUpDown();
        mProgressBarOldValue = settingsManager.getProgressBarEnabled();
        selectedPagerAnimation = settingsManager.getAnimation();
        mAudioSkipTimeOldValue = settingsManager.getSkipTime();
        mUseVolumeKeys.setChecked(settingsManager.getVolumeUpDown());
        mKeepAwake.setChecked(settingsManager.getKeepAwake());
        mProgressBar.setChecked(settingsManager.getProgressBarEnabled());
        mNotification.setChecked(settingsManager.isEnableNotification());
        quotesNotification.setChecked(settingsManager.isEnableQuotesNotification());
        newBooksNotification.setChecked(settingsManager.ismEnableNewBooksNotification());
    }

    private void setTitle() {
        if (getActivity() != null)
            getActivity().setTitle(getResources().getString(R.string.settings));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the activity through the same change check used on back, and the
        // event is consumed.
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean backPressed() {
        // With no activity there is nothing to close and true is returned; otherwise the method
        // returns false.
        if (getActivity() == null) {
            return true;
        }
        if (!mShowAdditionalSettings) {
            // closeActivity calls setResult again, so its changed-or-not check decides the final
            // result code.
            getActivity().setResult(Activity.RESULT_OK);
            closeActivity();
        }
        return false;
    }

    private void closeActivity() {
        if (getActivity() == null) return;

        // Example: keep-awake was off at open and is on now, so true != false makes notifyLibrary
        // true and RESULT_OK is set even if every other setting matches.
        boolean notifyLibrary = (settingsManager.getKeepAwake() != mKeepAwakeOldValue);
        notifyLibrary |= (settingsManager.getVolumeUpDown() != mUseVolumeKeysOldValue);
        // getProgressBarEnabled returns a Boolean object, which is unboxed here for the
        // comparison.
        notifyLibrary |= (settingsManager.getProgressBarEnabled().booleanValue() != mProgressBarOldValue);
        notifyLibrary |= (settingsManager.getAnimation() != selectedPagerAnimation);
        // The skip time is re-read from settings, so a change made in the skip-time dialog counts
        // only once it is stored through settingsManager.
        notifyLibrary |= (mAudioSkipTimeOldValue != (settingsManager.getSkipTime()));
        if (notifyLibrary) {
            getActivity().setResult(Activity.RESULT_OK);
        } else {
            getActivity().setResult(Activity.RESULT_CANCELED);
        }
        // Finishing here delivers the chosen result code to the caller, if it started this
        // activity for a result.
        getActivity().finish();
    }

    private void showSkipTimeDialog() {
        if (getActivity() == null) {
            return;
        }
        // Unlike the page-flip dialog, no callback is set here; closeActivity sees a change only
        // through the stored skip time.
        SkipTimeDialog bottomSheetDialog = new SkipTimeDialog();
        bottomSheetDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        bottomSheetDialog.show(getActivity().getSupportFragmentManager(), "tag");
    }

    private void showPagesOptionsDialog() {
        if (getActivity() == null) {
            return;
        }
        // Shown on the activity's fragment manager under the same "tag" as the other two dialogs.
        PageOptionsDialog bottomSheetDialog = new PageOptionsDialog();
        bottomSheetDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        bottomSheetDialog.show(getActivity().getSupportFragmentManager(), "tag");
    }

}
