/*
 * Robolectric tests that drive the account flows through the app's real screens, against a stub
 * HTTP server. Before each test, setUp resets the shared StubServer and simulates a fresh process
 * through AppDriver, so accounts, preferences and call counts from an earlier test are gone.
 * Server-side state, such as an account made from another device, is set up through call, a form
 * POST shaped like that device's request. The app itself is driven by clicks, typed text and
 * Robolectric shadows. Started screens are taken from AppDriver.nextStartedActivity and launched
 * by hand, and screen results are handed back with receiveResult. The app's network work finishes
 * asynchronously, so each step waits with AppDriver.waitFor and a time limit.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.cursors.NoteAndMarkCursor;
import co.ixtara.app.database.legacy.LegacyDatabaseManager;
import co.ixtara.app.database.legacy.data.LegacyBook;
import co.ixtara.app.database.legacy.data.LegacyNotesAndBookmarks;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.legacy.LegacyLoginPrefs;
import co.ixtara.app.util.UserProfilePicture;

import com.facebook.FacebookActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Accounts: the intro, e-mail log-in and registration, the device limit, log-out and the forced
 * log-out, phone and Facebook sign-in, and the migration from the old version.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The credentials of the account most tests create on the stub server and then type into the
     * log-in screens. The registration test shows the app accepts PASSWORD but refuses "abc12".
     */
    private static final String EMAIL = "reader@mail.example";
    private static final String PASSWORD = "secret1";

    /**
     * This is the same server instance the app talks to, so server.calls can count the requests
     * the app sent during a test.
     */
    private StubServer server;

    /**
     * The reset comes before the fresh process, so the new app start finds no accounts, devices or
     * call counts left on the server, and every server.calls count begins at zero.
     */
    @Before
    public void setUp() {
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
    }

    // ---- Job 1: the intro ----

    @Test
    public void anonymousUserReachesTheIntroFromTabsAndDeepLink() {
        // No account exists on the server here, so the app starts with an anonymous user, and each
        // guarded entry point below should lead to the intro.
        MainActivity main = AppDriver.startApp();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);

        // The save button, the library tab and the profile tab each start the intro
        // (AccountActivity with type 0) instead of their own screen. Each check takes one started
        // intent off the queue, so the order of the three actions matters.
        saveButtonOfTheHomeFeed(main).performClick();
        assertIntro(AppDriver.nextStartedActivity());
        tabs.setSelectedItemId(R.id.action_library);
        assertIntro(AppDriver.nextStartedActivity());
        tabs.setSelectedItemId(R.id.action_user_profile);
        Intent intent = AppDriver.nextStartedActivity();
        assertIntro(intent);

        // The intro intent is launched by hand so its pager can be inspected: it has three coach
        // pages, and the first page's text is among the pager's texts.
        AccountActivity intro = AppDriver.launch(intent);
        ViewPager pager = intro.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(AppDriver.texts(pager).contains(intro.getString(R.string.couch_screen_1)));

        // The intro's buttons start the account screen with type 1 for log-in and type 2 for
        // registration. "Later" starts nothing and only finishes the intro.
        intro.findViewById(R.id.login_button).performClick();
        assertEquals(1, AppDriver.nextStartedActivity().getIntExtra("type", -1));
        intro.findViewById(R.id.register_button).performClick();
        assertEquals(2, AppDriver.nextStartedActivity().getIntExtra("type", -1));
        intro.findViewById(R.id.later).performClick();
        assertTrue(intro.isFinishing());

        // A deep link to the site's login path goes through LoadingActivity. That activity
        // finishes after starting one screen with EXTRA_SITE "login", and the assertNull shows no
        // second screen is queued. Opening that screen while anonymous leads to the intro once
        // more.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bookstore.example/site/login"))
                .setClassName(main, LoadingActivity.class.getName());
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, link).setup().get();
        AppDriver.waitFor("the link to be handled", loading::isFinishing, 10000);
        Intent site = AppDriver.nextStartedActivity();
        assertEquals("login", site.getStringExtra(MainActivity.EXTRA_SITE));
        assertNull("the link opens one screen", AppDriver.nextStartedActivity());
        AppDriver.launch(site);
        assertIntro(AppDriver.nextStartedActivity());
    }

    /** The save button of the first book row of the home feed. */
    private static View saveButtonOfTheHomeFeed(MainActivity main) {
        // Returns the first visible save button, walking the feed row by row. It waits until the
        // adapter holds more than one item, because the feed loads asynchronously. Each position
        // is scrolled to and given 100 ms, so the RecyclerView lays the row out;
        // findViewByPosition returns null for a row that is not laid out. Rows without a shown
        // save button are skipped, and an AssertionError ends the test if no row has one.
        RecyclerView feed = main.findViewById(R.id.cms_recycler);
        AppDriver.waitFor("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 1, 10000);
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            feed.scrollToPosition(i);
            AppDriver.idle(100);
            View row = feed.getLayoutManager().findViewByPosition(i);
            View save = row == null ? null : row.findViewById(R.id.save);
            if (save != null && save.isShown()) return save;
        }
        throw new AssertionError("no book row with a save button in the home feed");
    }

    /**
     * The default of -1 makes a missing "type" extra fail the check instead of reading as 0.
     */
    private static void assertIntro(Intent intent) {
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("type", -1));
    }

    // ---- Job 2: e-mail log-in ----

    @Test
    public void logInWithEmailFromTheIntro() throws Exception {
        // The account is made from "other-device", so this device's log-in adds a second device,
        // well below the limit of three that Job 4 runs into.
        createAccount(EMAIL, PASSWORD, "Sara Ali", "other-device");
        MainActivity main = AppDriver.startApp();
        AccountActivity intro = openIntro(main);
        intro.findViewById(R.id.login_button).performClick();
        Intent loginIntent = AppDriver.nextStartedActivity();
        AccountActivity login = AppDriver.launch(loginIntent);

        this.<EditText>view(login, R.id.login_email_editText).setText(EMAIL);
        this.<EditText>view(login, R.id.login_password_editText).setText(PASSWORD);
        login.findViewById(R.id.login_btnLogin).performClick();
        // The log-in request runs asynchronously against the stub server, and the screen finishing
        // is the sign that it ended.
        AppDriver.waitFor("the log-in", login::isFinishing, 10000);

        // After the log-in, the screen has reported RESULT_OK with action 0. The profile stored in
        // LoginSharedPreferences is no longer anonymous and holds the account's e-mail.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(0, shadowOf(login).getResultIntent().getIntExtra("action", -1));
        LoginSharedPreferences prefs = LoginSharedPreferences.getInstance(main);
        assertFalse(prefs.isAnonymous());
        assertEquals(EMAIL, prefs.getUser().user.email);

        // Under Robolectric the intro does not receive the child screen's result by itself, so the
        // log-in screen's result is passed to it. On receiving it, the intro finishes and starts
        // MainActivity.
        shadowOf(intro).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keyboardDoneLogsInAndForgotPasswordSendsTheLink() throws Exception {
        createAccount(EMAIL, PASSWORD, "Sara Ali", "other-device");
        AccountActivity login = openLogin(AppDriver.startApp());

        // The forgot-password link opens a platform AlertDialog. Its e-mail field has no id used
        // here, so findEditText searches the dialog's view tree for it. Confirming sends one
        // request to /user/forgot-password, and a toast reports when it was sent.
        login.findViewById(R.id.login_forget_password_textView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = findEditText(dialog);
        email.setText(EMAIL);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the reset answer", () -> login.getString(R.string.forget_password_request_sent)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(1, server.calls("/user/forgot-password"));

        this.<EditText>view(login, R.id.login_email_editText).setText(EMAIL);
        EditText password = view(login, R.id.login_password_editText);
        password.setText(PASSWORD);
        // The keyboard's Done action on the password field starts the same log-in as the button,
        // and it ends with the user no longer anonymous.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.waitFor("the log-in", login::isFinishing, 10000);
        assertFalse(LoginSharedPreferences.getInstance(login).isAnonymous());
    }

    @Test
    public void logInRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        createAccount(EMAIL, PASSWORD, "Sara Ali", "other-device");
        AccountActivity login = openLogin(AppDriver.startApp());
        EditText email = view(login, R.id.login_email_editText);
        EditText password = view(login, R.id.login_password_editText);

        // An empty e-mail is caught on the screen and shown as an error on the field, before any
        // request is made.
        email.setText("");
        login.findViewById(R.id.login_btnLogin).performClick();
        assertEquals(login.getString(R.string.email_required), String.valueOf(email.getError()));

        // A wrong password does reach the server. The refusal appears only as a toast: the screen
        // stays open and the stored user stays anonymous.
        email.setText(EMAIL);
        password.setText("wrong-password");
        login.findViewById(R.id.login_btnLogin).performClick();
        AppDriver.waitFor("the refusal", () -> login.getString(R.string.login_incorrect)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(login.isFinishing());
        assertTrue(LoginSharedPreferences.getInstance(login).isAnonymous());
    }

    // ---- Job 3: registration ----

    @Test
    public void registerFromTheIntro() {
        MainActivity main = AppDriver.startApp();
        // The anonymous user's id is read before registering. The later assertEquals shows that
        // registration upgrades this same user and does not make a new one.
        String anonymousId = LoginSharedPreferences.getInstance(main).getUserId();
        AccountActivity intro = openIntro(main);
        intro.findViewById(R.id.register_button).performClick();
        Intent registerIntent = AppDriver.nextStartedActivity();
        AccountActivity register = AppDriver.launch(registerIntent);

        fillRegistration(register, "Sara Ali", EMAIL, PASSWORD);
        // Registration only goes ahead with the terms box checked; the next test shows the button
        // stays disabled until then.
        this.<CheckBox>view(register, R.id.tos_check_box).setChecked(true);
        register.findViewById(R.id.register_btnRegister).performClick();
        AppDriver.waitFor("the registration", register::isFinishing, 10000);

        LoginSharedPreferences prefs = LoginSharedPreferences.getInstance(main);
        assertFalse(prefs.isAnonymous());
        assertEquals(anonymousId, prefs.getUserId());
        // With the full name "Sara Ali", the stored first name is "Sara", so the name is split and
        // the first part is kept.
        assertEquals("Sara", prefs.getUser().user.firstName);
        shadowOf(intro).receiveResult(registerIntent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void registrationChecksItsFieldsTheTermsAndATakenEmail() throws Exception {
        // An account with EMAIL already exists, so the last registration attempt below collides
        // with it.
        createAccount(EMAIL, PASSWORD, "Sara Ali", "other-device");
        AccountActivity intro = openIntro(AppDriver.startApp());
        intro.findViewById(R.id.register_button).performClick();
        AccountActivity register = AppDriver.launch(AppDriver.nextStartedActivity());
        TextView button = view(register, R.id.register_btnRegister);
        CheckBox terms = view(register, R.id.tos_check_box);

        // The register button's enabled state follows the terms box both ways: checking enables it
        // and unchecking disables it again.
        assertFalse(button.isEnabled());
        terms.setChecked(true);
        assertTrue(button.isEnabled());
        terms.setChecked(false);
        assertFalse(button.isEnabled());
        terms.setChecked(true);

        // A name of one space counts as missing and is reported on the name field, even though the
        // e-mail and password here are usable.
        fillRegistration(register, " ", "new@mail.example", PASSWORD);
        button.performClick();
        assertEquals(register.getString(R.string.first_name_required),
                String.valueOf(this.<EditText>view(register, R.id.register_fullname_editText).getError()));

        // A valid name with the password "abc12" is refused with the "at least" error on the
        // password field.
        fillRegistration(register, "Omar", "new@mail.example", "abc12");
        button.performClick();
        assertEquals(register.getString(R.string.password_at_least),
                String.valueOf(this.<EditText>view(register, R.id.register_password_editText).getError()));

        // Only this attempt reaches the server, and it is refused because the e-mail is taken. The
        // count of 2 is one call from createAccount plus this one, which shows the two field
        // errors above sent no request.
        fillRegistration(register, "Omar", EMAIL, "another1");
        button.performClick();
        AppDriver.waitFor("the refusal", () -> register.getString(R.string.email_already_taken)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("the account's own and the refused one", 2, server.calls("/user/register"));
        assertTrue(LoginSharedPreferences.getInstance(register).isAnonymous());
    }

    /**
     * All three fields are overwritten on each call, so every step above leaves exactly one field
     * wrong.
     */
    private void fillRegistration(Activity register, String name, String email, String password) {
        this.<EditText>view(register, R.id.register_fullname_editText).setText(name);
        this.<EditText>view(register, R.id.register_email_editText).setText(email);
        this.<EditText>view(register, R.id.register_password_editText).setText(password);
    }

    // ---- Job 4: device limit ----

    @Test
    public void overTheDeviceLimitRemovingADeviceFinishesTheLogin() throws Exception {
        // The account already has devices "device-a", "device-b" and "device-c", so this device's
        // log-in goes over the limit and the devices dialog appears.
        String tokenA = fullAccount();
        AccountActivity login = logInThroughLoginScreen(AppDriver.startApp());
        RecyclerView devices = devicesList(login);
        // The dialog lists the three devices already on the account. This device is not among them
        // yet.
        assertEquals(3, devices.getAdapter().getItemCount());

        // Tapping the row at position 2 removes that device. The later checks show it was
        // "device-c": afterwards the server lists three devices, including this one and not
        // "device-c", and the log-in completes.
        tap(devices, 2);
        AppDriver.waitFor("the log-in to finish", login::isFinishing, 10000);
        assertEquals(MainActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        LoginSharedPreferences prefs = LoginSharedPreferences.getInstance(login);
        assertFalse(prefs.isAnonymous());
        assertEquals(3, prefs.getUser().devices.length);
        JSONArray serverDevices = call("get-user", tokenA).getJSONObject("result").getJSONArray("devices");
        assertEquals(3, serverDevices.length());
        assertTrue(serverDevices.toString().contains(prefs.getDeviceUid()));
        assertFalse(serverDevices.toString().contains("device-c"));
    }

    @Test
    public void overTheDeviceLimitDismissingLogsOut() throws Exception {
        String tokenA = fullAccount();
        AccountActivity login = logInThroughLoginScreen(AppDriver.startApp());
        String registeredId = LoginSharedPreferences.getInstance(login).getUserId();
        devicesList(login);
        // The dialog is a DialogFragment found by its tag. Its "later" view lives in the dialog's
        // own window, so it is looked up through getDialog and not through the activity.
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("devices-dialog");
        dialog.getDialog().findViewById(R.id.later).performClick();
        // The pause lets the confirmation dialog be shown before it is fetched.
        AppDriver.idle(200);

        // The confirmation is an AppCompat AlertDialog rather than the platform one, so it is
        // taken from ShadowDialog instead of ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the log-out to finish", login::isFinishing, 10000);

        LoginSharedPreferences prefs = LoginSharedPreferences.getInstance(login);
        // After the log-out, the new anonymous user is created asynchronously, so the test waits
        // for a stored user before checking it. The new id differs from the registered one, and
        // this device never joined the server's list.
        AppDriver.waitFor("a new anonymous user", () -> prefs.getUser() != null, 10000);
        assertTrue(prefs.isAnonymous());
        assertNotEquals(registeredId, prefs.getUserId());
        JSONArray serverDevices = call("get-user", tokenA).getJSONObject("result").getJSONArray("devices");
        assertEquals(3, serverDevices.length());
        assertFalse(serverDevices.toString().contains(prefs.getDeviceUid()));
    }

    /** An account already at its device limit of 3: this device's log-in makes a fourth. */
    private static String fullAccount() throws Exception {
        String token = createAccount(EMAIL, PASSWORD, "Sara Ali", "device-a");
        logInFrom("device-b", EMAIL, PASSWORD);
        logInFrom("device-c", EMAIL, PASSWORD);
        return token;
    }

    private AccountActivity logInThroughLoginScreen(MainActivity main) {
        AccountActivity login = openLogin(main);
        this.<EditText>view(login, R.id.login_email_editText).setText(EMAIL);
        this.<EditText>view(login, R.id.login_password_editText).setText(PASSWORD);
        login.findViewById(R.id.login_btnLogin).performClick();
        return login;
    }

    /**
     * Waits until the fragment is added, then idles 300 ms so its list has bound its rows before
     * the caller reads the count or taps a row.
     */
    private static RecyclerView devicesList(AccountActivity login) {
        AppDriver.waitFor("the devices dialog", () -> login.getSupportFragmentManager().findFragmentByTag("devices-dialog") != null, 10000);
        AppDriver.idle(300);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("devices-dialog");
        return dialog.getDialog().findViewById(R.id.devicesRv);
    }

    /** A finger tap on a row of the list. */
    private static void tap(RecyclerView list, int position) {
        // A real touch pair at the row's centre goes through the RecyclerView's own touch
        // handling, unlike performClick. The DOWN and UP come 50 ms apart at the same point, so
        // they form a tap. The row must already be laid out, or findViewByPosition returns null.
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // ---- Job 5: log-out and the forced log-out ----

    @Test
    public void logOutFromTheProfileClearsTheUsersData() throws Exception {
        String tokenA = createAccount(EMAIL, PASSWORD, "Sara Ali", "device-a");
        // Saving book 101 on the server puts it in the account's library. The log-in brings it
        // into the local database, which the test waits for before logging out.
        call("save-book", tokenA, "book_id", "101");
        MainActivity main = logInThroughApp(AppDriver.startApp());
        DatabaseManager db = DatabaseManager.getInstance(main);
        AppDriver.waitFor("the library in the database", () -> db.isBookExist(101), 10000);
        String registeredId = LoginSharedPreferences.getInstance(main).getUserId();

        main.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.action_user_profile);
        AppDriver.idle(300);
        // The profile's log-out asks for confirmation first. After confirming, MainActivity
        // finishes and AccountActivity starts with type 3. Book 101 leaves the local database, a
        // new anonymous user replaces the registered one, and the server no longer lists this
        // device.
        main.findViewById(R.id.logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the log-out", main::isFinishing, 10000);

        Intent next = AppDriver.nextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("type", -1));
        assertFalse(db.isBookExist(101));
        LoginSharedPreferences prefs = LoginSharedPreferences.getInstance(main);
        AppDriver.waitFor("a new anonymous user", () -> prefs.getUser() != null, 10000);
        assertTrue(prefs.isAnonymous());
        assertNotEquals(registeredId, prefs.getUserId());
        assertFalse(call("get-user", tokenA).getJSONObject("result").getJSONArray("devices").toString()
                .contains(prefs.getDeviceUid()));
    }

    @Test
    public void removedFromAnotherDeviceTheAppLogsOut() throws Exception {
        String tokenA = createAccount(EMAIL, PASSWORD, "Sara Ali", "device-a");
        call("save-book", tokenA, "book_id", "101");
        MainActivity main = logInThroughApp(AppDriver.startApp());
        DatabaseManager db = DatabaseManager.getInstance(main);
        AppDriver.waitFor("the library in the database", () -> db.isBookExist(101), 10000);
        LoginSharedPreferences prefs = LoginSharedPreferences.getInstance(main);

        // The device is removed on the server by the account's other token, as another device
        // would do it. Only the entry whose deviceUID matches this device's uid is removed, by its
        // server id.
        JSONArray devices = call("get-user", tokenA).getJSONObject("result").getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("deviceUID").equals(prefs.getDeviceUid())) {
                call("remove-device", tokenA, "device_id", devices.getJSONObject(i).getString("id"));
            }
        }
        // After the removal, the profile tab is opened and the test waits for the forced log-out
        // dialog, found by its message.
        main.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.action_user_profile);
        String message = main.getString(R.string.force_logout_message);
        AppDriver.waitFor("the forced log-out dialog", () -> shownDialog(message) != null, 10000);
        shownDialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the log-out", main::isFinishing, 10000);

        // Confirming the forced log-out finishes MainActivity and starts a new one. Unlike the
        // profile log-out, no user is stored right afterwards, and book 101 is gone from the local
        // database.
        assertEquals(MainActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.isAnonymous());
        assertNull(prefs.getUser());
        assertFalse(db.isBookExist(101));
    }

    /**
     * Many dialogs may have been shown during a test, so this picks a platform AlertDialog that is
     * still showing and whose message equals the given text. It returns null until such a dialog
     * appears, which lets waitFor poll it.
     */
    private static AlertDialog shownDialog(String message) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Logs in with the e-mail account from the intro and opens the home screen the log-in brings up. */
    private MainActivity logInThroughApp(MainActivity main) {
        // Logs in through the intro. The home intent it produces must carry
        // FLAG_ACTIVITY_CLEAR_TOP. Robolectric does not act on that flag, so the old MainActivity
        // is destroyed by hand before the new one is launched, as clearing the task would do.
        AccountActivity intro = openIntro(main);
        intro.findViewById(R.id.login_button).performClick();
        Intent loginIntent = AppDriver.nextStartedActivity();
        AccountActivity login = AppDriver.launch(loginIntent);
        this.<EditText>view(login, R.id.login_email_editText).setText(EMAIL);
        this.<EditText>view(login, R.id.login_password_editText).setText(PASSWORD);
        login.findViewById(R.id.login_btnLogin).performClick();
        AppDriver.waitFor("the log-in", login::isFinishing, 10000);
        shadowOf(intro).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        Intent home = AppDriver.nextStartedActivity();
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        AppDriver.destroy(main);
        return AppDriver.launch(home);
    }

    // ---- Job 6: phone sign-in with the app's own screens ----

    @Test
    public void phoneSignInWithTheCountryListAndTheServersCode() throws Exception {
        LoginByDigitsActivity phone = openPhoneSignIn(AppDriver.startApp());
        TextView dialCode = view(phone, R.id.countryDialCode);

        // The country picker is an AlertDialog with a search field and a list. A search in Arabic
        // script narrows the list to one entry, with dial code +971. A search in English, "saudi",
        // finds the entry with +966. Selecting the first row sets the dial code shown beside the
        // number.
        phone.findViewById(R.id.countryCodeSpinner).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView countries = list.findViewById(R.id.countryListView);
        this.<EditText>findIn(list, R.id.searchEditText).setText("الإمارات");
        // The pause lets the list's filter apply before the count is read.
        AppDriver.idle(200);
        assertEquals(1, countries.getAdapter().getCount());
        countries.performItemClick(null, 0, 0);
        assertEquals("+971", dialCode.getText().toString());

        phone.findViewById(R.id.countryCodeSpinner).performClick();
        list = ShadowAlertDialog.getLatestAlertDialog();
        countries = list.findViewById(R.id.countryListView);
        this.<EditText>findIn(list, R.id.searchEditText).setText("saudi");
        AppDriver.idle(200);
        countries.performItemClick(null, 0, 0);
        assertEquals("+966", dialCode.getText().toString());

        // The number is typed without its dial code. Sending joins them into "+966501234567" and
        // starts AccountActivity with type 5, which shows that number.
        this.<EditText>view(phone, R.id.phoneNumberEditText).setText("501234567");
        phone.findViewById(R.id.sendOtpButton).performClick();
        Intent otpIntent = waitForStarted(phone);
        assertEquals(5, otpIntent.getIntExtra("type", -1));
        assertEquals("+966501234567", otpIntent.getStringExtra("phone_number"));
        AccountActivity otp = AppDriver.launch(otpIntent);
        assertEquals("+966501234567", this.<TextView>view(otp, R.id.phone_number).getText().toString());

        // The verification code is read from the server's test hook, keyed by the digits without
        // the leading "+".
        this.<EditText>view(otp, R.id.otpEditText).setText(otpFor("966501234567"));
        otp.findViewById(R.id.verify).performClick();
        AppDriver.waitFor("the code check", otp::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        LoginSharedPreferences prefs = LoginSharedPreferences.getInstance(phone);
        assertFalse(prefs.isAnonymous());
        assertEquals("+966501234567", prefs.getUser().user.mobile);

        // The phone screen gets RESULT_OK with no data and then starts MainActivity.
        shadowOf(phone).receiveResult(otpIntent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        LoginByDigitsActivity phone = openPhoneSignIn(AppDriver.startApp());
        this.<EditText>view(phone, R.id.phoneNumberEditText).setText("501234567");
        phone.findViewById(R.id.sendOtpButton).performClick();
        AccountActivity otp = AppDriver.launch(waitForStarted(phone));
        String code = otpFor("966501234567");

        // Picks a code that is certain to differ from the real one: "12345", unless the real code
        // happens to be "12345", in which case "54321".
        this.<EditText>view(otp, R.id.otpEditText).setText(code.equals("12345") ? "54321" : "12345");
        otp.findViewById(R.id.verify).performClick();
        // The refusal is shown only as a toast with this exact text. The code screen stays open
        // and the user stays anonymous.
        AppDriver.waitFor("the refusal", () -> "الرمز خاطئ أو انتهت صلاحيته".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(otp.isFinishing());
        assertTrue(LoginSharedPreferences.getInstance(otp).isAnonymous());
    }

    /** The phone sign-in as the log-in screen opens it (its button is hidden by the code; its listener stays). */
    private LoginByDigitsActivity openPhoneSignIn(MainActivity main) {
        AccountActivity login = openLogin(main);
        // The button is GONE, yet performClick still runs its listener. The log-in screen finishes
        // as it hands over to the phone screen.
        assertEquals(View.GONE, login.findViewById(R.id.digits_button).getVisibility());
        login.findViewById(R.id.digits_button).performClick();
        assertTrue(login.isFinishing());
        return AppDriver.launch(AppDriver.nextStartedActivity());
    }

    /**
     * Sending the code involves a server request, so the next screen starts later, and this polls
     * the activity's shadow for it. The one-element array carries the found intent out of the
     * lambda, which cannot assign a local variable.
     */
    private static Intent waitForStarted(Activity activity) {
        Intent[] started = new Intent[1];
        AppDriver.waitFor("the next screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        return started[0];
    }

    /** The code the server sent to the phone, read through the server's test hook. */
    private static String otpFor(String digits) throws Exception {
        // The server's base address comes from a system property, and the hook's answer is a JSON
        // object whose "otp" field is the code.
        URL url = new URL(System.getProperty("ixtara.server") + "__test/otp?phone=" + digits);
        return new JSONObject(read(url.openStream())).getString("otp");
    }

    /**
     * The cast is unchecked, so a wrong type parameter only fails with ClassCastException where
     * the result is assigned.
     */
    @SuppressWarnings("unchecked")
    private <T> T findIn(android.app.Dialog dialog, int id) {
        return (T) dialog.findViewById(id);
    }

    // ---- Job 6: Facebook sign-in ----

    @Test
    public void facebookSignInFromTheLoginScreen() throws Exception {
        AccountActivity login = openLogin(AppDriver.startApp());
        // The pause lets pending main-thread work run before the Facebook button is tapped.
        AppDriver.idle(100);
        facebookSignIn(login, login.findViewById(R.id.login_facebook), "1234567890");
        AppDriver.waitFor("the log-in", login::isFinishing, 10000);

        // The log-in result has action 0, and the server counted one Facebook log-in. The profile
        // picture is fetched once from the stubbed Graph path for this id, and the stored bitmap
        // is 200 pixels wide.
        assertEquals(0, shadowOf(login).getResultIntent().getIntExtra("action", -1));
        LoginSharedPreferences prefs = LoginSharedPreferences.getInstance(login);
        assertFalse(prefs.isAnonymous());
        assertEquals(1, server.calls("/user/login-facebook"));
        UserProfilePicture picture = UserProfilePicture.getInstance(login);
        AppDriver.waitFor("the Facebook picture", picture::hasPhoto, 10000);
        assertEquals(1, server.calls("/graph.facebook.com/1234567890/picture"));
        assertEquals(200, picture.getCurrentBitmap().getWidth());
    }

    /**
     * Taps a Facebook button and lets the real Facebook SDK run its log-in: its FacebookActivity
     * is started for the app's screen and asks the Facebook app (not installed here; this plays
     * it) to sign the user in; its answer carries a token of the stub server's form
     * "facebook:&lt;id&gt;". The SDK's result then goes back to the app's screen.
     */
    private static void facebookSignIn(Activity host, View button, String facebookId) {
        button.performClick();
        Intent login = AppDriver.nextStartedActivity();
        // The SDK's FacebookActivity is built from the intent the button started. Its calling
        // activity is set to the host before setup, as when it is started for a result.
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, login);
        shadowOf(controller.get()).setCallingActivity(host.getComponentName());
        FacebookActivity facebook = controller.setup().get();

        // The SDK asks the Facebook app, package com.facebook.katana, to sign in. The answer built
        // below plays that app.
        Intent proxyAuth = AppDriver.nextStartedActivity();
        assertEquals("com.facebook.katana", proxyAuth.getComponent().getPackageName());
        // The signed request is "signature." followed by a URL-safe, unpadded Base64 JSON payload
        // that carries the user id.
        String payload = Base64.encodeToString(("{\"user_id\":\"" + facebookId + "\",\"algorithm\":\"HMAC-SHA256\"}")
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The e2e value is copied from the SDK's own request, so the answer matches the request it
        // sent.
        Intent answer = new Intent().putExtra("access_token", "facebook:" + facebookId).putExtra("expires_in", "5183999")
                .putExtra("signed_request", "signature." + payload).putExtra("granted_scopes", "public_profile,email")
                .putExtra("e2e", proxyAuth.getStringExtra("e2e"));
        shadowOf(facebook).receiveResult(proxyAuth, Activity.RESULT_OK, answer);
        AppDriver.waitFor("the Facebook log-in", facebook::isFinishing, 5000);
        // Whatever the SDK's activity reported is passed back to the host as the result of the
        // intent the button started.
        shadowOf(host).receiveResult(login, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
    }

    // ---- Job 7: migration from the old version ----

    @Test
    public void firstStartWithTheOldVersionsDataLogsInAndCopiesTheLibrary() throws Exception {
        // The device uid is read first, so the old installation token and the account both belong
        // to this device. Old preferences and the old database are then filled, and the fresh
        // process makes the next start find them as the old version left them.
        Application app = RuntimeEnvironment.getApplication();
        String device = LoginSharedPreferences.getInstance(app).getDeviceUid();
        String installation = call("authenticate-app", null, "deviceUID", device).getString("access_token");
        String token = createAccount(EMAIL, PASSWORD, "Sara Ali", device);
        call("save-book", token, "book_id", "101");
        call("save-book", token, "book_id", "103");

        app.getSharedPreferences(LegacyLoginPrefs.REGISTER_AND_LOGIN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit()
                .putString(LegacyLoginPrefs.INSTALLATION_TOKEN, installation)
                .putString(LegacyLoginPrefs.USER_EMAIL, EMAIL)
                .putString(LegacyLoginPrefs.USER_PASSWORD, PASSWORD)
                .putString(LegacyLoginPrefs.USER_ACCESS_TOKEN, token)
                .putInt(LegacyLoginPrefs.USER_ID, 1001)
                .commit();
        // The old database gets books 101 and 103, and one note on book 101 covering offsets 120
        // to 180 with type 1. It is closed before the fresh process so its writes are complete.
        LegacyDatabaseManager old = LegacyDatabaseManager.getInstance(app);
        old.addBook(legacyBook(101, "ظلال المدينة", 4200));
        old.addBook(legacyBook(103, "مدخل إلى الفلك", 0));
        LegacyNotesAndBookmarks note = new LegacyNotesAndBookmarks();
        note.setBookId(101);
        note.setFromOffset(120);
        note.setToOffset(180);
        note.setType(1);
        note.setNoteText("ملاحظة قديمة");
        old.addNoteAndBookmark(note);
        old.close();
        AppDriver.freshProcess();

        MainActivity main = AppDriver.startApp();

        LoginSharedPreferences prefs = LoginSharedPreferences.getInstance(main);
        assertFalse(prefs.isAnonymous());
        assertEquals(EMAIL, prefs.getUser().user.email);
        // The only register-anonymous call is the one createAccount made, so the first start logs
        // the old user in and creates no anonymous user.
        assertEquals("only the old version's", 1, server.calls("/user/register-anonymous"));
        DatabaseManager db = DatabaseManager.getInstance(main);
        assertTrue(db.isBookExist(101));
        assertTrue(db.isBookExist(103));
        // The migrated note is read back from the new database and keeps its text.
        try (NoteAndMarkCursor notes = db.getNotesAndBookmarksList(1101)) {
            assertTrue(notes.moveToFirst());
            assertEquals("ملاحظة قديمة", notes.getNoteAndMark().getDisplayText());
        }
        // After the migration, the old access token is no longer in the old preferences.
        assertNull(app.getSharedPreferences(LegacyLoginPrefs.REGISTER_AND_LOGIN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getString(LegacyLoginPrefs.USER_ACCESS_TOKEN, null));
    }

    /**
     * Builds an old-format book record with a fixed category and a path named after the id. The
     * position and the two current dates fill fields the old record carries.
     */
    private static LegacyBook legacyBook(int id, String title, int position) {
        LegacyBook book = new LegacyBook();
        book.setId(id);
        book.setTitle(title);
        book.setCategory("روايات");
        book.setPath("/sdcard/yaqout/" + id + ".epub");
        book.setPosition(position);
        book.setLastOpened(new Date());
        book.setLastModified(new Date());
        return book;
    }

    // ---- Helpers ----

    private AccountActivity openIntro(MainActivity main) {
        // While anonymous, the profile tab starts the intro, which is launched here and returned.
        main.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.action_user_profile);
        return AppDriver.launch(AppDriver.nextStartedActivity());
    }

    private AccountActivity openLogin(MainActivity main) {
        AccountActivity intro = openIntro(main);
        intro.findViewById(R.id.login_button).performClick();
        return AppDriver.launch(AppDriver.nextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private <T> T view(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Walks the dialog's window tree and returns the first EditText found.
     */
    private static EditText findEditText(android.app.Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    /**
     * A depth-first search in child order. The root view itself is checked first, and null is
     * returned when nothing in the tree matches.
     */
    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * An e-mail account made the way the app makes one, from another device: installation,
     * anonymous user, its log-in, then registration. Returns that device's access token.
     */
    private static String createAccount(String email, String password, String name, String deviceUid) throws Exception {
        // Follows the app's own order: an installation token for the device, an anonymous user
        // made with the credentials, a log-in, and then registration with the name under the
        // log-in's token.
        String installation = call("authenticate-app", null, "deviceUID", deviceUid).getString("access_token");
        call("register-anonymous", installation, "email", email, "password", password, "deviceUID", deviceUid);
        String token = logInFrom(deviceUid, email, password);
        call("register", token, "name", name, "email", email, "password", password);
        return token;
    }

    /** Logs the account in from another device; returns that device's access token. */
    private static String logInFrom(String deviceUid, String email, String password) throws Exception {
        String installation = call("authenticate-app", null, "deviceUID", deviceUid).getString("access_token");
        // "add_device" set to "1" registers the device on the account, which is how the
        // device-limit test fills the account with three devices.
        return call("login", installation, "email", email, "password", password, "deviceUID", deviceUid,
                "deviceName", "Tablet " + deviceUid, "add_device", "1").getJSONObject("result").getString("access_token");
    }

    /** A form POST to the account API as another device would send it. */
    private static JSONObject call(String action, String token, String... form) throws Exception {
        // The API host is sent as part of the path on the stub server's base address.
        URL url = new URL(System.getProperty("ixtara.server") + "api.bookstore.example/v7/user/" + action);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // authenticate-app is called with a null token, so no Authorization header is sent.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        StringBuilder body = new StringBuilder();
        // The form holds name, value pairs and needs an even number of strings. Each part is
        // URL-encoded as UTF-8, and the pairs are joined with "&".
        for (int i = 0; i < form.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException from getInputStream for an error status of 400 or
        // more, so a refused call fails the test here.
        return new JSONObject(read(connection.getInputStream()));
    }

    private static String read(InputStream in) throws Exception {
        // The try block closes the stream after it has been copied in full, and the bytes are
        // decoded as UTF-8.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
