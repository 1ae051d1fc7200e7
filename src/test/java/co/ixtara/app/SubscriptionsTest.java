/*
 * Robolectric tests that run the subscription flows from a fresh app process: subscribing, the
 * introductory coupon, a purchase already tied to another account, the details screen, the prompt
 * receiver and a purchase retried after a failed request. PlayBilling is installed as a shadow,
 * and the StubServer answers the app's API calls. Each test acts through real views. It then
 * checks the app's stored balance through subscriptions(), the server's balance through
 * activeSubscription(), or how many times the server saw an endpoint. The helpers at the end reach
 * the subscription screen through the profile tab, fill in coupons, and create a second account
 * over raw HTTP.
 */
package co.ixtara.app;

import static co.ixtara.app.BuyingTest.fragment;
import static co.ixtara.app.BuyingTest.request;
import static co.ixtara.app.BuyingTest.startedActivity;
import static co.ixtara.app.BuyingTest.text;
import static co.ixtara.app.BuyingTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.media3.exoplayer.ExoPlayer;

import co.ixtara.app.fragments.CMSFragment;
import co.ixtara.app.fragments.EditProfileFragment;
import co.ixtara.app.fragments.SubscriptionFragment;
import co.ixtara.app.server.BaseServer;
import co.ixtara.app.services.util.SubscriptionPromptBroadcastReceiver;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.StoreSettingsManager;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.service.AudioPlayerService;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Subscriptions: plans and subscribing, the introductory coupon, a subscription owned by another
 * account, the subscription's details, the prompt and the pending purchase, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayBilling.class)
public class SubscriptionsTest {

    /**
     * The same product id goes into the server request and into PlayBilling.own in ownedElsewhere,
     * so the Play purchase and the server record name the same plan.
     */
    private static final String MONTHLY = "co.ixtara.app.subscription.monthly";

    /**
     * Set anew in each setUp, and read by api() for URLs and by the tests for per-endpoint call
     * counts.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // The server is reset before freshProcess, so the new process starts against empty server
        // state, and PlayBilling is reset last so earlier tests' billing setup does not carry
        // over.
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
        PlayBilling.reset();
    }

    // ---- Job 1: subscribe ----

    @Test
    public void subscribingFromTheProfileStoresTheSubscription() throws Exception {
        // Without this call the plans stay loading and no subscribe request goes out, as
        // withoutPlayBillingNothingIsSubscribed checks.
        PlayBilling.pay();
        MainActivity main = BuyingTest.registered();
        InnerActivity screen = subscriptionScreen(main);
        assertEquals("SAR 29.99", text(screen, R.id.monthly_title));
        assertEquals("SAR 249.99", text(screen, R.id.annual_title));

        screen.findViewById(R.id.subscribe_now).performClick();
        // The app's balance always holds a base entry at index 0, so a length above 1 means the
        // purchase reached the stored balance.
        AppDriver.waitFor("the subscription", () -> subscriptions() > 1, 10000);
        assertEquals("", PlayBilling.lastOffer);
        // A status of 1 is what this suite expects for a subscription the server treats as active.
        assertEquals(1, activeSubscription().getInt("status"));

        View profile = fragment(main, EditProfileFragment.class).getView();
        // The profile refreshes asynchronously after the purchase, so the test waits for the badge
        // instead of checking it at once.
        AppDriver.waitFor("the profile to show it", () -> profile.findViewById(R.id.subscribed_badge).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.subscription_container).getVisibility());
    }

    @Test
    public void subscribingAtTheEndOfASampleOpensTheWholeBook() throws Exception {
        PlayBilling.pay();
        MainActivity main = BuyingTest.registered();
        InnerActivity screen = BuyingTest.endOfSample(main, BuyingTest.BOOK);
        // At the end of a sample the subscription fragment appears inside the reader's
        // InnerActivity, not from the profile.
        assertNotNull(fragment(screen, SubscriptionFragment.class));
        // A non-empty monthly title means the Play prices have loaded; clicking earlier would hit
        // the still-loading screen.
        AppDriver.waitFor("the plans", () -> !text(screen, R.id.monthly_title).isEmpty(), 10000);

        screen.findViewById(R.id.subscribe_now).performClick();
        // The screen finishing is the signal that the whole book opened, and the book must be
        // saved exactly once.
        AppDriver.waitFor("the book", screen::isFinishing, 15000);
        assertEquals(1, server.calls("/user/save-book"));
        assertEquals(1, activeSubscription().getInt("status"));
    }

    @Test
    public void withoutPlayBillingNothingIsSubscribed() throws Exception {
        MainActivity main = BuyingTest.registered();
        InnerActivity screen = subscriptionScreen(main);
        AppDriver.idle(1000);
        // Without PlayBilling.pay the progress bar is still showing after a second of idling.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());

        screen.findViewById(R.id.subscribe_now).performClick();
        AppDriver.idle(1000);
        // Zero subscribe calls and a balance holding only its base entry show the click had no
        // effect.
        assertEquals(0, server.calls("/subscription/subscribe"));
        assertEquals(1, subscriptions());
    }

    @Test
    public void anAnonymousUserIsSentToTheAccountScreenFirst() {
        MainActivity main = AppDriver.startApp();
        // An anonymous user at app start sees the subscribe banner on the CMS home fragment, not
        // the profile.
        View banner = fragment(main, CMSFragment.class).getView().findViewById(R.id.subscribe_now);
        AppDriver.waitFor("the subscribe banner", () -> banner.getVisibility() == View.VISIBLE, 5000);
        banner.performClick();
        InnerActivity screen = AppDriver.launch(startedActivity(InnerActivity.class));

        screen.findViewById(R.id.subscribe_now).performClick();
        Intent account = startedActivity(AccountActivity.class);
        // The account screen is started with type 0 and a continue flag set, so the flow can carry
        // on after login.
        assertEquals(0, account.getIntExtra("type", -1));
        assertTrue(account.getBooleanExtra("continue", false));
    }

    // ---- Job 2: the introductory coupon ----

    @Test
    public void aValidIntroCouponBuysTheIntroOffer() throws Exception {
        PlayBilling.pay();
        InnerActivity screen = subscriptionScreen(BuyingTest.registered());
        applyCoupon(screen, "INTRO50");
        // The delete-coupon button becomes visible only after the server accepts the code.
        AppDriver.waitFor("the coupon", () -> screen.findViewById(R.id.delete_coupon).getVisibility() == View.VISIBLE, 10000);
        assertEquals("3 أشهر بسعر شهر", text(screen, R.id.monthly_promotion_text));

        screen.findViewById(R.id.subscribe_now).performClick();
        AppDriver.waitFor("the subscription", () -> subscriptions() > 1, 10000);
        // With the coupon applied, the purchase uses the offer recorded as intro.
        assertEquals("intro", PlayBilling.lastOffer);
    }

    @Test
    public void anInvalidIntroCouponIsRefused() throws Exception {
        InnerActivity screen = subscriptionScreen(BuyingTest.registered());
        applyCoupon(screen, "NOPE");
        AppDriver.waitFor("the answer", () -> screen.findViewById(R.id.error_msg).getVisibility() == View.VISIBLE, 10000);
        assertEquals("نأسف، رمز الكوبون غير موجود أو انتهت صلاحيته !", text(screen, R.id.error_msg));
        // A refused code leaves the delete button hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.delete_coupon).getVisibility());
    }

    // ---- Job 3: subscribed on another account (code 101) ----

    @Test
    public void aSubscriptionOfAnotherAccountMovesHere() throws Exception {
        InnerActivity screen = ownedElsewhere();
        // The dialog is found by its fragment tag once the server refuses the purchase owned by
        // the other account.
        DialogFragment dialog = BuyingTest.waitForDialog(screen, "AccountIsSubscribedDialog");
        dialog.getView().findViewById(R.id.move_subscription).performClick();

        AppDriver.waitFor("the move", screen::isFinishing, 10000);
        // Moving calls the move endpoint once, after which this account's own server balance shows
        // an active subscription and the app's balance gains a real entry.
        assertEquals(1, server.calls("/subscription/move-android"));
        assertEquals(1, activeSubscription().getInt("status"));
        assertTrue(subscriptions() > 1);
    }

    @Test
    public void orTheUserLogsOut() throws Exception {
        InnerActivity screen = ownedElsewhere();
        DialogFragment dialog = BuyingTest.waitForDialog(screen, "AccountIsSubscribedDialog");
        dialog.getView().findViewById(R.id.logout).performClick();
        // Logging out first asks for confirmation in an AlertDialog, so the positive button has to
        // be pressed before anything happens.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent account = startedActivity(AccountActivity.class);
        // After logout the account screen opens with type 3, the server sees one logout call, and
        // the stored login is anonymous again.
        assertEquals(3, account.getIntExtra("type", -1));
        assertEquals(1, server.calls("/user/logout"));
        assertTrue(LoginSharedPreferences.getInstance(screen).isAnonymous());
    }

    // ---- Job 4: the subscription's details ----

    @Test
    public void theProfileShowsTheSubscriptionsDetails() throws Exception {
        PlayBilling.pay();
        MainActivity main = BuyingTest.registered();
        subscriptionScreen(main).findViewById(R.id.subscribe_now).performClick();
        AppDriver.waitFor("the subscription", () -> subscriptions() > 1, 10000);

        View profile = fragment(main, EditProfileFragment.class).getView();
        AppDriver.waitFor("the subscription row", () -> profile.findViewById(R.id.subscription_container).getVisibility() == View.VISIBLE, 5000);
        profile.findViewById(R.id.subscription_container).performClick();
        InnerActivity details = AppDriver.launch(startedActivity(InnerActivity.class));

        AppDriver.waitFor("the details", () -> !text(details, R.id.expiry_date).isEmpty(), 10000);
        // The server gives expiry_date in seconds, hence the multiplication by 1000 before
        // formatting.
        long expiry = activeSubscription().getLong("expiry_date");
        // The pattern and default locale must match the app's own formatting, or the text
        // comparison fails even though the dates agree.
        String date = new SimpleDateFormat("hh:mm   yyyy/MM/dd", Locale.getDefault()).format(new Date(expiry * 1000));
        assertEquals("فعال", text(details, R.id.subscription_status));
        assertEquals(date, text(details, R.id.expiry_date));
        // The payment date is expected to show the same formatted value as the expiry date.
        assertEquals(date, text(details, R.id.payment_date));
        assertEquals("اشتراك شهري", text(details, R.id.message));
    }

    // ---- Job 5: the prompt and the pending purchase ----

    @Test
    public void thePromptOpensTheSubscriptionScreenAndPausesTheAudio() throws Exception {
        // What the application does when its process starts: the reader binds its audio service.
        ReaderManager.initialize(RuntimeEnvironment.getApplication());
        // ReaderManager is set up before the app starts, so its audio service can be bound and
        // waited for.
        MainActivity main = AppDriver.startApp();
        AppDriver.waitFor("the audio service", () -> ReaderManager.getInstance().getAudioSyncService() != null, 5000);
        AudioPlayerService audio = ReaderManager.getInstance().getAudioSyncService();
        ExoPlayer player = new ExoPlayer.Builder(main).build();
        player.setPlayWhenReady(true);
        // The service's private player field is replaced through reflection with a real ExoPlayer
        // set to play, so the test can see whether the prompt paused it.
        Field field = AudioPlayerService.class.getDeclaredField("player");
        field.setAccessible(true);
        field.set(audio, player);

        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly, not through a broadcast, and a short idle lets the
        // activity start it requests get recorded.
        new SubscriptionPromptBroadcastReceiver().onReceive(app, new Intent(app, SubscriptionPromptBroadcastReceiver.class));
        AppDriver.idle(200);

        Intent screen = startedActivity(InnerActivity.class);
        assertEquals(InnerActivity.TYPE_SUBSCRIPTION, screen.getIntExtra(InnerActivity.EXTRA_TYPE, -1));
        // Play-when-ready must have been turned off by the prompt.
        assertFalse(player.getPlayWhenReady());
        // Clearing the field and releasing the player keep this player out of later tests that
        // share the reader's service.
        field.set(audio, null);
        player.release();
    }

    @Test
    public void aPurchaseTheServerMissedIsSentAgainAtTheNextStart() throws Exception {
        PlayBilling.pay();
        InnerActivity screen = subscriptionScreen(BuyingTest.registered());
        // The server address property is pointed away from the stub server, so the subscribe
        // request fails after Play has completed the purchase.
        System.setProperty(BaseServer.SERVER_PROPERTY, "http://127.0.0.1:9/");
        try {
            screen.findViewById(R.id.subscribe_now).performClick();
            // The test waits until the failed purchase has been saved as pending in the login
            // preferences.
            AppDriver.waitFor("the failed request", () -> LoginSharedPreferences.getInstance(screen).getPendingSubscription() != null, 15000);
        } finally {
            // Called again in a finally block, so the address is handled even if the wait fails.
            AppDriver.server();
        }
        // Zero calls confirm the first request never reached the stub server.
        assertEquals(0, server.calls("/subscription/subscribe"));

        // A new process with a working server address should send the saved purchase once and then
        // clear the pending record.
        AppDriver.freshProcess();
        MainActivity main = AppDriver.startApp();
        AppDriver.waitFor("the subscription", () -> StoreSettingsManager.getInstance(main).getBalance().subscriptions.length > 1, 10000);
        assertEquals(1, server.calls("/subscription/subscribe"));
        assertNull(LoginSharedPreferences.getInstance(main).getPendingSubscription());
        assertEquals(1, activeSubscription().getInt("status"));
    }

    // ---- The way there ----

    /** The profile's "subscribe now": the subscription screen with the plans' prices from Play. */
    static InnerActivity subscriptionScreen(MainActivity main) {
        // Switching to the profile tab creates the EditProfileFragment; the idle gives it time to
        // lay out before its button is looked up.
        main.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.action_user_profile);
        AppDriver.idle(500);
        View subscribe = fragment(main, EditProfileFragment.class).getView().findViewById(R.id.subscribe_now);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        subscribe.performClick();
        InnerActivity screen = AppDriver.launch(startedActivity(InnerActivity.class));
        assertNotNull(fragment(screen, SubscriptionFragment.class));
        // A short idle lets the plan loading begin before callers start their own waits.
        AppDriver.idle(300);
        return screen;
    }

    /**
     * Only fills in and submits the code; each caller waits for the result it expects.
     */
    static void applyCoupon(InnerActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.coupon_et)).setText(code);
        screen.findViewById(R.id.apply_coupon).performClick();
    }

    /**
     * The Play account bought the monthly plan for another account of the store; this account
     * tries to subscribe with it.
     */
    InnerActivity ownedElsewhere() throws Exception {
        // The other account first records the monthly plan on the server with this purchase token;
        // an introductory_coupon_id of -1 is sent with it.
        String token = otherAccount("other@example.com");
        String purchase = "token-elsewhere";
        request("POST", api("subscription/subscribe"), token, "bundle_id=" + MONTHLY + "&purchase_token=" + purchase
                + "&purchase_date=" + System.currentTimeMillis() + "&introductory_coupon_id=-1");
        // Registering the same token on the Play side makes the current account's purchase collide
        // with the other account's record.
        PlayBilling.own(MONTHLY, purchase);
        PlayBilling.pay();

        InnerActivity screen = subscriptionScreen(BuyingTest.registered());
        AppDriver.waitFor("the plans", () -> !text(screen, R.id.monthly_title).isEmpty(), 10000);
        screen.findViewById(R.id.subscribe_now).performClick();
        return screen;
    }

    /** An account made on another device, through the server's account API; returns its token. */
    String otherAccount(String email) throws Exception {
        // Three calls in order: authenticate-app gives an install token, register-anonymous uses
        // it to create the email account, and login with add_device=1 returns the account's own
        // token under result.
        String install = new JSONObject(request("POST", api("user/authenticate-app"), null, "deviceUID=other-device"))
                .getString("access_token");
        request("POST", api("user/register-anonymous"), install, "deviceUID=other-device&email=" + email + "&password=secret123");
        JSONObject login = new JSONObject(request("POST", api("user/login"), install,
                "deviceUID=other-device&email=" + email + "&password=secret123&add_device=1"));
        return login.getJSONObject("result").getString("access_token");
    }

    String api(String path) {
        // For example, "user/login" becomes the stub server's base URL followed by
        // api.bookstore.example/v7/user/login.
        return server.baseUrl() + "api.bookstore.example/v7/" + path;
    }

    /** How many subscription entries the app keeps in its balance (a base entry, then the real ones). */
    static int subscriptions() {
        // Reads the app's stored balance, not the server's, so it reflects only what the app has
        // saved.
        return StoreSettingsManager.getInstance(RuntimeEnvironment.getApplication()).getBalance().subscriptions.length;
    }

    /** The user's subscription as the server's balance has it. */
    JSONObject activeSubscription() throws Exception {
        JSONArray subscriptions = new JSONObject(request("GET", api("store/android/get-balance"), token(), null))
                .getJSONObject("result").getJSONArray("subscriptions");
        // Fails with the whole array as its message if the server has only the base entry; index 1
        // is the first real subscription.
        assertTrue(subscriptions.toString(), subscriptions.length() > 1);
        return subscriptions.getJSONObject(1);
    }
}
