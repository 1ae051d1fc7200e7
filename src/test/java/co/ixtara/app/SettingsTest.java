/*
 * Checks the settings, about, data-preference and options screens under Robolectric against the
 * stub server. Most tests sign up, open a screen through openFromProfile, act on it, and then
 * check stored SettingsManager values, the fragment shown or the intents fired. openFromProfile
 * taps a row of the profile tab and checks that the row started InnerActivity. Dialogs are found
 * through ProfileTest.dialog by the tags "tag" or "options". Persistence is checked by simulating
 * a fresh process and starting the app again.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import co.ixtara.app.fragments.AboutFragment;
import co.ixtara.app.fragments.ChargeBalanceFragment;
import co.ixtara.app.fragments.DataPreferencesFragment;
import co.ixtara.app.fragments.EditProfileFragment;
import co.ixtara.app.fragments.StorageManagementFragment;
import co.ixtara.app.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** Settings, about, data preferences, and report / contact / share / rate, from the profile tab and the options button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Stub backend shared with the app; setUp resets it before each test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Resetting the server and simulating a fresh process before each test keeps stored
        // settings and accounts from leaking between tests.
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
    }

    @Test
    public void everySettingIsKeptAfterARestart() {
        MainActivity main = AppDriver.startApp();
        ProfileTest.signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        InnerActivity settings = openFromProfile(main, R.id.settings);
        // Each of these rows is tapped once, and the tap flips its switch. The switches themselves
        // are read back under different ids after the restart.
        for (int row : new int[]{R.id.notificationEnable, R.id.quotesNotificationEnable, R.id.newBooksNotificationEnable,
                R.id.volumeUsed, R.id.keepAwake, R.id.enableProgress}) {
            settings.findViewById(row).performClick();
        }
        settings.findViewById(R.id.player_skip_time).performClick();
        DialogFragment skip = ProfileTest.dialog(settings, "tag");
        skip.getView().findViewById(R.id.sec_30).performClick();
        // Choosing 30 seconds takes effect only on confirm.
        skip.getView().findViewById(R.id.confirm).performClick();
        // The page-number dialog below uses the same tag, so waiting for this one to close keeps
        // the next lookup from finding it.
        AppDriver.waitFor("the skip time dialog closed", () -> settings.getSupportFragmentManager().findFragmentByTag("tag") == null, 5000);
        settings.findViewById(R.id.page_number).performClick();
        DialogFragment pages = ProfileTest.dialog(settings, "tag");
        pages.getView().findViewById(R.id.percentage).performClick();
        pages.getView().findViewById(R.id.confirm).performClick();
        AppDriver.waitFor("the page number dialog closed", () -> settings.getSupportFragmentManager().findFragmentByTag("tag") == null, 5000);
        settings.findViewById(R.id.reader_animation).performClick();
        // The animation dialog gets no confirm tap; the choice alone must be stored, as checked
        // below.
        ProfileTest.dialog(settings, "tag").getView().findViewById(R.id.animation_3).performClick();
        AppDriver.idle(200);

        AppDriver.freshProcess();
        InnerActivity again = openFromProfile(AppDriver.startApp(), R.id.settings);
        for (int toggle : new int[]{R.id.isNotificationEnabled, R.id.isQoutesNotificationEnabled, R.id.isNewBooksNotificationEnabled,
                R.id.isVolumeUsed, R.id.isKeepAwakeUsed}) {
            // The five switches read off after one tap each, while the progress switch reads on,
            // so each tap inverted its default.
            assertFalse(((CompoundButton) again.findViewById(toggle)).isChecked());
        }
        assertTrue(((CompoundButton) again.findViewById(R.id.isProgressEnabled)).isChecked());
        SettingsManager stored = SettingsManager.getInstance(again);
        // The skip time is stored in milliseconds, so 30 seconds reads 30000. Percentage page
        // numbering reads 1, and the third animation reads 3.
        assertEquals(30000, stored.getSkipTime());
        assertEquals(1, stored.getPagesOptions());
        assertEquals(3, stored.getAnimation());
        again.findViewById(R.id.player_skip_time).performClick();
        // Reopening the skip-time dialog shows the stored choice already checked.
        assertTrue(((CompoundButton) ProfileTest.dialog(again, "tag").getView().findViewById(R.id.sec_30)).isChecked());
    }

    @Test
    public void tappingASwitchItselfChangesItsSetting() {
        MainActivity main = AppDriver.startApp();
        ProfileTest.signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        InnerActivity settings = openFromProfile(main, R.id.settings);
        // The switch views themselves are tapped, not their rows, and the stored values still
        // change.
        settings.findViewById(R.id.isVolumeUsed).performClick();
        settings.findViewById(R.id.isKeepAwakeUsed).performClick();
        SettingsManager stored = SettingsManager.getInstance(settings);
        assertFalse(stored.getVolumeUpDown());
        assertFalse(stored.getKeepAwake());
        assertFalse(((CompoundButton) settings.findViewById(R.id.isVolumeUsed)).isChecked());
    }

    @Test
    public void settingsLinkToBalanceDataPreferencesAndStorage() {
        MainActivity main = AppDriver.startApp();
        ProfileTest.signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        InnerActivity settings = openFromProfile(main, R.id.settings);
        // The storage row is hidden on the settings screen but reachable from the profile tab.
        assertEquals(View.GONE, settings.findViewById(R.id.file_management_container).getVisibility());

        settings.findViewById(R.id.balance_view).performClick();
        // Each link starts an InnerActivity whose fragment container holds the matching fragment.
        assertTrue(shown(AppDriver.launch(AppDriver.nextStartedActivity())) instanceof ChargeBalanceFragment);
        settings.findViewById(R.id.data_privacy_preferences).performClick();
        assertTrue(shown(AppDriver.launch(AppDriver.nextStartedActivity())) instanceof DataPreferencesFragment);
        assertTrue(shown(openFromProfile(main, R.id.file_management_container)) instanceof StorageManagementFragment);
    }

    @Test
    public void settingsOpenedFromTheReaderReportWhetherAReaderSettingChanged() {
        AppDriver.startApp();
        // SettingsActivity is built directly from a plain intent, as another screen would start
        // it. The result it sets is what the reader receives.
        ActivityController<SettingsActivity> unchanged = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup();
        unchanged.get().findViewById(R.id.notificationEnable).performClick();
        unchanged.get().onBackPressed();
        assertTrue(unchanged.get().isFinishing());
        // A non-reader setting such as notifications leaves the result as RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged.get()).getResultCode());

        ActivityController<SettingsActivity> changed = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup();
        changed.get().findViewById(R.id.reader_animation).performClick();
        ProfileTest.dialog(changed.get(), "tag").getView().findViewById(R.id.animation_5).performClick();
        AppDriver.idle(200);
        changed.get().onBackPressed();
        // Changing the page animation sets RESULT_OK, and the new animation number is stored.
        assertEquals(Activity.RESULT_OK, shadowOf(changed.get()).getResultCode());
        assertEquals(5, SettingsManager.getInstance(changed.get()).getAnimation());
    }

    @Test
    public void aboutListsShareAppsAndOpensContactAgreementAndPrivacy() {
        // Registers a named package with the shadow package manager, so the about screen's share
        // widget offers a button tagged with it.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new android.content.pm.ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        MainActivity main = AppDriver.startApp();
        ProfileTest.signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        InnerActivity about = openFromProfile(main, R.id.about);
        assertTrue(shown(about) instanceof AboutFragment);
        assertTrue(ProfileTest.text(about.findViewById(R.id.fragmentContainer), R.id.about_version_number).endsWith("7.3.10"));

        ViewGroup share = about.findViewById(R.id.about_shareWidget);
        // The widget then holds two buttons: the registered package's first, then a general share.
        assertEquals(2, share.getChildCount());
        assertEquals("com.whatsapp", share.getChildAt(0).getTag());
        share.getChildAt(0).performClick();
        Intent toApp = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, toApp.getAction());
        assertEquals("com.whatsapp", toApp.getPackage());
        // The shared text begins with the share_text string; more may follow it.
        assertTrue(toApp.getStringExtra(Intent.EXTRA_TEXT).startsWith(about.getString(R.string.share_text)));
        share.getChildAt(1).performClick();
        // The general share button wraps its ACTION_SEND intent in a chooser.
        assertEquals(Intent.ACTION_SEND, chosen(AppDriver.nextStartedActivity()).getAction());

        about.findViewById(R.id.about_contact_us).performClick();
        // Contact opens a chooser wrapping a mailto URI for the support address. The agreement and
        // the privacy label both start a direct view of the same address.
        assertEquals(Uri.parse("mailto:" + about.getString(R.string.support_email)), chosen(AppDriver.nextStartedActivity()).getData());
        about.findViewById(R.id.show_agreement).performClick();
        assertEquals("https://bookstore.example/privacy", AppDriver.nextStartedActivity().getDataString());
        about.findViewById(R.id.privacy_policy_label).performClick();
        assertEquals("https://bookstore.example/privacy", AppDriver.nextStartedActivity().getDataString());
    }

    @Test
    public void dataPreferencesAreSavedAndReadBack() {
        MainActivity main = AppDriver.startApp();
        ProfileTest.signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        InnerActivity settings = openFromProfile(main, R.id.settings);
        settings.findViewById(R.id.data_privacy_preferences).performClick();
        InnerActivity preferences = AppDriver.launch(AppDriver.nextStartedActivity());
        CompoundButton marketing = preferences.findViewById(R.id.isMarketingCommunicationsEnabled);
        CompoundButton advertising = preferences.findViewById(R.id.isTargetingAdvertisingEnabled);
        // The starting switch states come from whatever the screen loaded, so the checks compare
        // against them instead of fixed values.
        boolean marketingBefore = marketing.isChecked();
        boolean advertisingBefore = advertising.isChecked();
        preferences.findViewById(R.id.marketing_communication).performClick();
        preferences.findViewById(R.id.save).performClick();
        // Save finishes the screen once the preferences are stored; the wait fails after 5 seconds
        // otherwise.
        AppDriver.waitFor("the preferences saved", preferences::isFinishing, 5000);

        settings.findViewById(R.id.data_privacy_preferences).performClick();
        InnerActivity again = AppDriver.launch(AppDriver.nextStartedActivity());
        // Idling gives the reopened screen time to load the stored values before the switches are
        // read.
        AppDriver.idle(500);
        // Only the tapped marketing row flips; advertising keeps its earlier state.
        assertEquals(!marketingBefore, ((CompoundButton) again.findViewById(R.id.isMarketingCommunicationsEnabled)).isChecked());
        assertEquals(advertisingBefore, ((CompoundButton) again.findViewById(R.id.isTargetingAdvertisingEnabled)).isChecked());
    }

    @Test
    public void theOptionsButtonReportsAProblemWithAScreenshotAndContactsUs() {
        // External storage is reported as mounted before the report attaches its screenshot.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = AppDriver.startApp();
        main.findViewById(R.id.options).performClick();
        DialogFragment sheet = ProfileTest.dialog(main, "options");
        // The options sheet keeps its share list hidden on the main screen.
        assertEquals(View.GONE, sheet.getView().findViewById(R.id.share_list).getVisibility());
        sheet.getView().findViewById(R.id.report).performClick();
        // From the main screen the report is a direct ACTION_SEND, with no chooser. It carries the
        // report_problem subject and a stream URI served by the app's own provider authority.
        Intent report = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertEquals(main.getString(R.string.report_problem), report.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri screenshot = report.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("co.ixtara.app.provider", screenshot.getAuthority());

        main.findViewById(R.id.options).performClick();
        ProfileTest.dialog(main, "options").getView().findViewById(R.id.contact_us).performClick();
        assertEquals(Intent.ACTION_SENDTO, chosen(AppDriver.nextStartedActivity()).getAction());

        // From an InnerActivity the same report button goes through a chooser and is addressed to
        // the support email.
        InnerActivity inner = AppDriver.launch(InnerActivity.getAboutIntent(main));
        inner.findViewById(R.id.options).performClick();
        ProfileTest.dialog(inner, "options").getView().findViewById(R.id.report).performClick();
        Intent innerReport = chosen(AppDriver.nextStartedActivity());
        assertEquals(Intent.ACTION_SEND, innerReport.getAction());
        assertEquals(main.getString(R.string.support_email), innerReport.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void theProfileSharesTheAppAndTheThirdStartAsksForARating() {
        // Two starts, each followed by a fresh process, so the next start is the third.
        for (int start = 1; start < 3; start++) {
            AppDriver.startApp();
            AppDriver.freshProcess();
        }
        MainActivity main = AppDriver.startApp();
        Dialog rate = rateDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.like_view).performClick();
        Intent store = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The data string doubles as the failure message, and must carry the app's id.
        assertTrue(store.getDataString(), store.getDataString().contains("id=co.ixtara.app"));
        // Choosing "like" opens the store listing and dismisses the rating dialog.
        assertFalse(rate.isShowing());

        ProfileTest.signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        EditProfileFragment profile = ProfileTest.openProfile(main);
        profile.getView().findViewById(R.id.share).performClick();
        Intent share = chosen(AppDriver.nextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.share_text)));
        profile.getView().findViewById(R.id.rate).performClick();
        // The profile's rate row shows the rating dialog again; "unlike" leads to an ACTION_SENDTO
        // chooser instead of the store.
        rateDialog().findViewById(R.id.unlike_view).performClick();
        assertEquals(Intent.ACTION_SENDTO, chosen(AppDriver.nextStartedActivity()).getAction());
    }

    // ---- helpers ----

    /** Taps a row of the profile tab and opens the screen it starts. */
    static InnerActivity openFromProfile(MainActivity main, int row) {
        EditProfileFragment profile = ProfileTest.openProfile(main);
        profile.getView().findViewById(row).performClick();
        Intent next = AppDriver.nextStartedActivity();
        // Fails early if the row started anything other than InnerActivity, before that intent is
        // launched.
        assertEquals(InnerActivity.class.getName(), next.getComponent().getClassName());
        return AppDriver.launch(next);
    }

    /** The app-rating dialog on screen. */
    static Dialog rateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a dialog still showing and holding like_view counts. Otherwise an
            // AssertionError fails the test with a readable message.
            if (dialog.isShowing() && dialog.findViewById(R.id.like_view) != null) return dialog;
        }
        throw new AssertionError("no rating dialog on screen");
    }

    static Fragment shown(InnerActivity activity) {
        // Returns whatever fragment sits in the container, or null when none was added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The intent inside a chooser. */
    static Intent chosen(Intent chooser) {
        // Fails unless the intent is a chooser, then returns the intent wrapped in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
