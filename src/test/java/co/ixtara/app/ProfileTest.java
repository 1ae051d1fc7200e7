/*
 * Drives the app under Robolectric through AppDriver against a StubServer. Each test registers a
 * new user through the account screens, opens the profile tab's EditProfileFragment and works its
 * widgets and the dialogs it shows, which are found by fragment tag. Results are checked in three
 * places: the texts on screen, what LoginSharedPreferences holds, and what the stub server counted
 * or still accepts. Some tests call AppDriver.freshProcess and startApp a second time to show that
 * saved values come back after a restart. The reading statistics are fed by sending sessions
 * straight through BooksServer and storing the summary it returns.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.fragments.EditProfileFragment;
import co.ixtara.app.fragments.helpers.ReaderOpener;
import co.ixtara.app.fragments.stats.ProfileFragment;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.UserProfilePicture;
import co.ixtara.reader.api.ReadingSession;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.yalantis.ucrop.UCropActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.eazegraph.lib.charts.BarChart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The profile tab, its dialogs and the reading statistics, for a user registered through the app's
 * registration screens (reached from the profile tab as an anonymous user reaches them).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The stub backend shared with AppDriver; its per-path call counts are what the refusal tests
     * check against zero.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // The server is reset before the process is renewed, so a test meets neither the accounts
        // nor the call counts of the test before it.
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
    }

    /**
     * Edits basic and extended info, checks that the reward badge gives way to the done mark, then
     * restarts the app and expects the saved values and a stored gender of "f".
     */
    @Test
    public void profileIsEditedAndShownAgainAfterARestart() {
        MainActivity main = AppDriver.startApp();
        signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        EditProfileFragment profile = openProfile(main);
        // The screen's texts are passed as the failure message, so a failed check shows what the
        // profile actually displayed.
        assertTrue(AppDriver.texts(profile.getView()).toString(), AppDriver.texts(profile.getView()).contains("Sara Ahmad"));

        // basic info, with its reward until it is complete
        View basicWidget = profile.getView().findViewById(R.id.widget_basic_info);
        // Until the basic info is complete, the reward badge is visible and the done mark is gone;
        // after the save below, the two swap.
        assertEquals(View.VISIBLE, basicWidget.findViewById(R.id.user_info_reward).getVisibility());
        assertEquals(View.GONE, basicWidget.findViewById(R.id.user_info_done).getVisibility());
        basicWidget.performClick();
        DialogFragment basic = dialog(main, "basic-info");
        ((EditText) basic.getView().findViewById(R.id.firstName_tv)).setText("Salma");
        ((EditText) basic.getView().findViewById(R.id.nickname_tv)).setText("salma_reads");
        basic.getView().findViewById(R.id.submit).performClick();
        // waitFor polls for up to 10000 ms; the nickname appears with an "@" in front once the
        // save has gone through.
        AppDriver.waitFor("the basic info saved", () -> AppDriver.texts(profile.getView()).contains("@salma_reads"), 10000);
        assertEquals(View.VISIBLE, basicWidget.findViewById(R.id.user_info_done).getVisibility());
        assertEquals(View.GONE, basicWidget.findViewById(R.id.user_info_reward).getVisibility());

        // extended info: country, region, sex
        profile.getView().findViewById(R.id.widget_extended_info).performClick();
        DialogFragment extended = dialog(main, "extended_profile");
        extended.getView().findViewById(R.id.choose_country).performClick();
        // pick waits for the country list to load from the server before it taps a row.
        pick(dialog(main, "choose-country"), "الإمارات");
        extended.getView().findViewById(R.id.choose_region).performClick();
        pick(dialog(main, "choose-region"), "دبي");
        // Choosing the female radio button is what later shows up as gender "f" in the stored
        // user.
        extended.getView().findViewById(R.id.radio_female).performClick();
        extended.getView().findViewById(R.id.submit).performClick();
        // The profile shows the region and the country joined as "region - country".
        AppDriver.waitFor("the extended info saved",
                () -> AppDriver.texts(profile.getView()).contains("دبي - الإمارات"), 10000);

        // After a new process and a new MainActivity, the profile must be built from stored or
        // reloaded data, not from the views of the first run.
        AppDriver.freshProcess();
        MainActivity again = AppDriver.startApp();
        EditProfileFragment shown = openProfile(again);
        // The expected full name joins the edited first name to the surname given at sign-up.
        AppDriver.waitFor("the saved profile", () -> AppDriver.texts(shown.getView()).contains("Salma Ahmad"), 10000);
        assertTrue(AppDriver.texts(shown.getView()).contains("@salma_reads"));
        assertTrue(AppDriver.texts(shown.getView()).contains("دبي - الإمارات"));
        assertEquals("f", LoginSharedPreferences.getInstance(again).getUser().user.gender);
    }

    /**
     * Changes the e-mail, then the password, and proves through a direct server log-in that both
     * took effect.
     */
    @Test
    public void emailAndPasswordAreChanged() {
        MainActivity main = AppDriver.startApp();
        signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        EditProfileFragment profile = openProfile(main);

        profile.getView().findViewById(R.id.widget_email_password).performClick();
        DialogFragment emailDialog = dialog(main, "email-password");
        // The dialog opens filled with the e-mail the user registered with.
        assertEquals("sara@example.com", ((TextView) emailDialog.getView().findViewById(R.id.login_email_editText)).getText().toString());
        ((TextView) emailDialog.getView().findViewById(R.id.login_email_editText)).setText("sara.new@example.com");
        emailDialog.getView().findViewById(R.id.submit).performClick();
        // The new e-mail is checked in the stored user, which is updated only after the server's
        // answer.
        AppDriver.waitFor("the new e-mail", () -> "sara.new@example.com".equals(LoginSharedPreferences.getInstance(main).getUser().user.email), 10000);

        profile.getView().findViewById(R.id.widget_email_password).performClick();
        dialog(main, "email-password").getView().findViewById(R.id.change_password_button).performClick();
        DialogFragment change = dialog(main, "change-password");
        typePasswords(change, "secret1", "newpass1", "newpass1");
        // On success the change-password dialog removes itself, so isAdded turning false marks the
        // end of the request.
        AppDriver.waitFor("the password changed", () -> !change.isAdded(), 10000);
        assertEquals(main.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
        // canLogIn goes to the server directly, so this checks the new e-mail and the new password
        // together.
        assertTrue(canLogIn(main, "sara.new@example.com", "newpass1"));
    }

    /**
     * A mismatched confirmation is caught without a request, and a wrong old password is refused
     * by the server; the password stays unchanged either way.
     */
    @Test
    public void aWrongOldPasswordAndAMismatchAreRefused() {
        MainActivity main = AppDriver.startApp();
        signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        EditProfileFragment profile = openProfile(main);
        profile.getView().findViewById(R.id.widget_email_password).performClick();
        dialog(main, "email-password").getView().findViewById(R.id.change_password_button).performClick();
        DialogFragment change = dialog(main, "change-password");

        // New and confirm differ, so the error sits on the confirm field and the server counts no
        // change-password call.
        typePasswords(change, "secret1", "newpass1", "newpass2");
        assertEquals(main.getString(R.string.error_new_password_not_match), error(change, R.id.confirm_password_editText));
        assertEquals(0, server.calls("/user/change-password"));

        // Both new fields now match, so the request is sent; the error on the old-password field
        // appears only after the server answers.
        typePasswords(change, "wrong11", "newpass1", "newpass1");
        AppDriver.waitFor("the server's answer", () -> error(change, R.id.old_password_editText) != null, 10000);
        assertEquals(main.getString(R.string.error_worng_old_password), error(change, R.id.old_password_editText));
        // The dialog stays open, and the original password still logs in, so nothing changed on
        // the server.
        assertTrue(change.isAdded());
        assertTrue(canLogIn(main, "sara@example.com", "secret1"));
    }

    @Test
    public void aUserWithNoGenderOpensTheExtendedInfoAndMustChooseOne() {
        MainActivity main = AppDriver.startApp();
        signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        // A user who has just registered has an empty gender string, not null.
        assertEquals("", LoginSharedPreferences.getInstance(main).getUser().user.gender);
        EditProfileFragment profile = openProfile(main);

        profile.getView().findViewById(R.id.widget_extended_info).performClick();
        DialogFragment extended = dialog(main, "extended_profile");
        assertFalse(((RadioButton) extended.getView().findViewById(R.id.radio_male)).isChecked());
        assertFalse(((RadioButton) extended.getView().findViewById(R.id.radio_female)).isChecked());
        extended.getView().findViewById(R.id.choose_region).performClick();
        pick(dialog(main, "choose-region"), "الرياض");
        extended.getView().findViewById(R.id.submit).performClick();
        // A fixed idle is used because nothing is expected to happen; the checks below show the
        // dialog stayed open and nothing was sent.
        AppDriver.idle(300);

        assertTrue(extended.isAdded());
        // The blank-field error is set on the sex label, not on either radio button.
        assertEquals(main.getString(R.string.error_blank), error(extended, R.id.sex_label));
        assertEquals(0, server.calls("/user/set-profile-properties"));
    }

    /**
     * Picks an image from the gallery, lets the uCrop activity crop it and expects a square
     * picture stored and shown.
     */
    @Test
    public void aPhotoFromTheGalleryIsCroppedAndShown() throws Exception {
        MainActivity main = AppDriver.startApp();
        signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        EditProfileFragment profile = openProfile(main);
        // The picture lives in a ProfileFragment nested as a child of EditProfileFragment; if
        // there were several, the last one found would win.
        ProfileFragment header = null;
        for (Fragment f : profile.getChildFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) header = (ProfileFragment) f;
        }
        assertNotNull(header);
        ImageView picture = header.getView().findViewById(R.id.profile_picture);
        // Kept so the new picture can be detected later by a change of drawable identity.
        Drawable empty = picture.getDrawable();

        // The storage-read permission is granted before the tap, so the gallery choice below can
        // go on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        picture.performClick();
        // Item 1 of the chooser dialog is the gallery, as the ACTION_PICK check below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(main.getCacheDir(), "photo.png");
        // A 60 by 40 PNG, wider than it is tall, is written to the cache and handed back as the
        // picked item's file Uri.
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", photo);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The app answers the pick by asking for UCropActivity; the test runs that activity itself
        // with the same intent, waits for it to finish and passes its result back to main.
        ShadowActivity.IntentForResult cropRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), cropRequest.intent.getComponent().getClassName());
        Activity crop = Robolectric.buildActivity(UCropActivity.class, cropRequest.intent).setup().get();
        AppDriver.waitFor("the crop", crop::isFinishing, 10000);
        shadowOf(main).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        AppDriver.waitFor("the saved photo", () -> UserProfilePicture.getInstance(main).hasPhoto(), 10000);
        // Any drawable other than the first one counts as the new picture being shown.
        AppDriver.waitFor("the photo shown", () -> picture.getDrawable() != empty, 5000);
        Bitmap saved = UserProfilePicture.getInstance(main).getCurrentBitmap();
        // The source was 60 by 40, so equal sides show that the stored picture went through a
        // square crop.
        assertEquals(saved.getWidth(), saved.getHeight());
    }

    /**
     * Records two sessions, checks the totals on the statistics screen, then sets a goal and
     * checks the time remaining.
     */
    @Test
    public void statisticsShowTheRecordedReadingAndTheGoalIsSet() {
        MainActivity main = AppDriver.startApp();
        signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        // Times are in seconds: one session a day ago (30 min, 20 pages) and one an hour ago (45
        // min, 30 pages), so the totals are 75 minutes and 50 pages.
        long now = System.currentTimeMillis() / 1000;
        read(main, now - 86400, 30 * 60, 20);
        read(main, now - 3600, 45 * 60, 30);

        EditProfileFragment profile = openProfile(main);
        View widget = profile.getView().findViewById(R.id.statistics_widget);
        // With stats stored, the widget shows its pie chart and hides the empty-state text.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.pie_chart).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.empty_stats_text).getVisibility());
        widget.performClick();
        InnerActivity statistics = AppDriver.launch(AppDriver.nextStartedActivity());
        // A long idle gives the statistics screen time to load and fill its views.
        AppDriver.idle(3500);
        View screen = statistics.findViewById(R.id.fragmentContainer);
        // The 75 minutes are shown split as "01" hours and "15" minutes.
        assertEquals("01", text(screen, R.id.hours_value));
        assertEquals("15", text(screen, R.id.minutes_value));
        assertEquals("75", text(screen, R.id.nominutes));
        assertEquals("50", text(screen, R.id.nopages));
        assertEquals("50", text(screen, R.id.pages_sum));
        assertEquals("75", text(screen, R.id.minutes_sum));
        // The minutes bar chart holds seven bars.
        assertEquals(7, ((BarChart) screen.findViewById(R.id.minutes_barchart)).getData().size());
        assertEquals("01 : 15", text(screen, R.id.achieved));

        screen.findViewById(R.id.edit).performClick();
        DialogFragment goal = dialog(statistics, "goal-dialog");
        // The low goal is stored as 240 minutes; the remaining time is 240 - 75 = 165 minutes,
        // shown as "02 : 45".
        goal.getView().findViewById(R.id.low).performClick();
        goal.getView().findViewById(R.id.confirm).performClick();
        AppDriver.idle(300);
        assertEquals(4 * 60, LoginSharedPreferences.getInstance(statistics).getReadingGoal());
        assertEquals("02 : 45", text(screen, R.id.remaining));
    }

    /**
     * Two sessions are handed to ReaderOpener as the reader hands them; the goal dialog must
     * appear after the second one only.
     */
    @Test
    public void closingABookShowsTheGoalAchievedOnlyOnceTheGoalIsReached() {
        MainActivity main = AppDriver.startApp();
        signUp(main, "Sara Ahmad", "sara@example.com", "secret1");
        // A goal of 60 minutes: the first session's 40 minutes fall short, while 40 + 25 = 65
        // reaches it.
        LoginSharedPreferences.getInstance(main).setReadingGoal(60);
        long now = System.currentTimeMillis() / 1000;

        // As the reader closes: the session is handed over, then the close.
        ReaderOpener opener = new ReaderOpener(main);
        // The session is handed over before the close, in the order the reader uses; the close's
        // argument goes from 12 to 21, the pages of both sessions together (12 + 9).
        opener.onReadingSessionEnd(session(now - 3600, 40 * 60, 12));
        opener.onReaderClosed(12);
        AppDriver.idle(300);
        // No dialog tagged goal_achieved yet, since 40 minutes are below the goal.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("goal_achieved"));

        opener.onReadingSessionEnd(session(now - 600, 25 * 60, 9));
        opener.onReaderClosed(21);
        DialogFragment achieved = dialog(main, "goal_achieved");
        assertEquals(" ساعة أسبوعياً", text(achieved.getView(), R.id.achieved_goal));
    }

    // ---- helpers ----

    /**
     * A reading session sent to the server as the app sends it (record-sessions), then the summary
     * loaded and stored as the reader side does when a session ends.
     */
    static void read(Context context, long start, int seconds, int pages) {
        // A status code of 0 means the server recorded the session; the summary is then fetched,
        // and its first result is stored where the statistics screens read it.
        assertEquals(0, BooksServer.getInstance(context).recordReadingSessions(new ReadingSession[]{session(start, seconds, pages)}).getStatus().getCode());
        ServerResponse summary = BooksServer.getInstance(context).getReadingSummary();
        LoginSharedPreferences.getInstance(context).setReadingStats((ResultReadingStats) summary.getResults().get(0));
    }

    static ReadingSession session(long start, int seconds, int pages) {
        ReadingSession session = new ReadingSession();
        // Every session is for book 101; a random UUID keeps sessions of the same book apart.
        session.setBookId(101);
        session.setUuid(UUID.randomUUID().toString());
        session.setStartTime((int) start);
        // Start and end are seconds, so the end is the start plus the length: a 30-minute session
        // ends 1800 after it starts.
        session.setEndTime((int) start + seconds);
        session.setPagesRead(pages);
        return session;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }


    static void typePasswords(DialogFragment change, String old, String password, String confirm) {
        ((EditText) change.getView().findViewById(R.id.old_password_editText)).setText(old);
        ((EditText) change.getView().findViewById(R.id.new_password_editText)).setText(password);
        ((EditText) change.getView().findViewById(R.id.confirm_password_editText)).setText(confirm);
        // Clicking the dialog's change button submits all three fields at once.
        change.getView().findViewById(R.id.change_password_button).performClick();
    }

    static String error(DialogFragment dialog, int id) {
        CharSequence error = ((TextView) dialog.getView().findViewById(id)).getError();
        // null means the field has no error, which lets waitFor poll until the server's answer
        // sets one.
        return error == null ? null : error.toString();
    }

    /** Whether the server accepts the e-mail and password (a log-in from the app's server client). */
    static boolean canLogIn(Context context, String email, String password) {
        ServerResponse response = LoginServer.getInstance(context).login(email, password, 0);
        // A null response or any non-zero status code counts as a refused log-in.
        return response != null && response.getStatus().getCode() == 0;
    }


    /** Registers through the account screens a user reaches from the profile tab. */
    static void signUp(MainActivity main, String name, String email, String password) {
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // For a user who has not registered, choosing the profile tab starts AccountActivity
        // rather than showing the profile.
        nav.setSelectedItemId(R.id.action_user_profile);
        Intent introIntent = AppDriver.nextStartedActivity();
        assertEquals(AccountActivity.class.getName(), introIntent.getComponent().getClassName());
        AccountActivity intro = AppDriver.launch(introIntent);
        intro.findViewById(R.id.register_button).performClick();
        AccountActivity registration = AppDriver.launch(AppDriver.nextStartedActivity());
        ((EditText) registration.findViewById(R.id.register_fullname_editText)).setText(name);
        ((EditText) registration.findViewById(R.id.register_email_editText)).setText(email);
        ((EditText) registration.findViewById(R.id.register_password_editText)).setText(password);
        // The terms box is ticked before the register button is pressed.
        registration.findViewById(R.id.tos_check_box).performClick();
        registration.findViewById(R.id.register_btnRegister).performClick();
        // The registration screen finishing marks the end of sign-up; the stored user must then
        // carry the registered flag.
        AppDriver.waitFor("the registration", registration::isFinishing, 10000);
        assertTrue(LoginSharedPreferences.getInstance(main).getUser().user.registered);
    }

    /**
     * Selects the profile tab, lets it settle for 300 ms and returns the EditProfileFragment that
     * is visible; if none is, the test fails.
     */
    static EditProfileFragment openProfile(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_user_profile);
        AppDriver.idle(300);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof EditProfileFragment && f.isVisible()) return (EditProfileFragment) f;
        }
        throw new AssertionError("the profile tab is not shown");
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Waits up to 5 s for a fragment with the tag, then idles 100 ms more before asserting
        // that the dialog's view exists.
        AppDriver.waitFor("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        AppDriver.idle(100);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog.getView());
        return dialog;
    }

    /** Taps the row of a server list dialog that shows the text. */
    static void pick(DialogFragment dialog, String text) {
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        // Rows come from the server, so it first waits up to 10 s for the adapter to have items.
        AppDriver.waitFor("the list of " + dialog.getTag(), () -> list.getAdapter().getItemCount() > 0, 10000);
        AppDriver.idle(100);
        // Only rows attached to the RecyclerView are scanned, so text in a row scrolled off screen
        // is not found, and the failure lists the texts that are there.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppDriver.texts(row).contains(text)) {
                row.performClick();
                AppDriver.idle(100);
                return;
            }
        }
        throw new AssertionError(text + " not in " + AppDriver.texts(list));
    }
}
