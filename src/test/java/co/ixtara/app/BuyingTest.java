/*
 * Exercises the purchase flows against the stub server: paying from the balance, the end of a
 * sample, the purchase screen with coupon, billing and web checkout, and the balance, top-up and
 * ledger screens. Each test registers through LoginHelper, sets server state through __test
 * endpoints (credits, prices, plans, a forced update) and then walks the screens. It clicks views
 * and launches by hand the activities the app asks Robolectric to start, passing results back with
 * returnResult. Outcomes are checked against the server itself, through direct HTTP calls made
 * with the stored access token (balance, book access) and through request counts. setUp must reset
 * the PlayBilling shadow and sForResults, because both are static and outlive a test.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.adapters.LedgerAdapter;
import co.ixtara.app.fragments.BookDetailsBottomSheet;
import co.ixtara.app.fragments.EndSampleFragment;
import co.ixtara.app.fragments.PurchaseBookFragment;
import co.ixtara.app.fragments.WebCheckoutFragment;
import co.ixtara.app.fragments.store.BookDetailsFragment;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.services.DownloadRequest;
import co.ixtara.app.services.DownloadService;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.widgets.PackageView;
import co.ixtara.reader.api.ReaderListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Buying: paying for a book from the balance, the end of a sample, the purchase screen (coupon,
 * Play Billing, web checkout), the balance, top-up and ledger screens, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayBilling.class)
public class BuyingTest {

    /** ظلال المدينة: an EPUB at 15 SAR. */
    static final int BOOK = 101;
    /**
     * The title used to find the book's card in the home feed.
     */
    static final String TITLE = "ظلال المدينة";
    /**
     * The account e-mail used both by registration and by credit, which credits that account on
     * the server.
     */
    static final String EMAIL = "sara@example.com";

    /**
     * The shared stub server, reset before every test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
        // Billing starts out unavailable in every test; tests that need it call PlayBilling.pay().
        PlayBilling.reset();
        // Requests collected by an earlier test would otherwise match this test's children in
        // returnResult.
        sForResults.clear();
    }

    // ---- Job 1: pay for a book from the balance ----

    @Test
    public void enoughBalanceBuysTheBookFromItsDetailsAndDownloadsIt() throws Exception {
        // 40 covers the 15 SAR price, so the sheet offers to pay directly.
        MainActivity main = registered();
        credit(40);
        BookDetailsFragment details = openBookDetails(main, TITLE);

        DialogFragment payment = buyFromOptions(main, details);
        assertEquals("15", text(payment.getView(), R.id.book_price_value));
        assertEquals("40", text(payment.getView(), R.id.balance_value));
        payment.getView().findViewById(R.id.ok).performClick();

        // startedService drains the service queue while it looks; a download starting shows the
        // purchase completed.
        AppDriver.waitFor("the book's download", () -> startedService(DownloadService.class), 15000);
        // 40 − 15 leaves 25 on the server.
        assertEquals(25.0, balance().getDouble("SAR"), 0.001);
        assertEquals(1.0, access(BOOK), 0.001);
    }

    @Test
    public void tooLittleBalanceOpensTheTopUpScreen() throws Exception {
        // 5 is short of the 15 price.
        MainActivity main = registered();
        credit(5);
        BookDetailsFragment details = openBookDetails(main, TITLE);
        DialogFragment payment = buyFromOptions(main, details);
        assertEquals(main.getString(R.string.insufficient_funds), text(payment.getView(), R.id.insufficient_balance));
        payment.getView().findViewById(R.id.ok).performClick();

        Intent topUp = startedActivity(InnerActivity.class);
        assertEquals(InnerActivity.TYPE_TOP_UP, topUp.getIntExtra(InnerActivity.EXTRA_TYPE, -1));
        // Nothing is charged: the server saw no credit payment.
        assertEquals(0, server.calls("/pay-via-credit"));
    }

    @Test
    public void aChangedPriceReloadsTheBookBeforeItIsBought() throws Exception {
        MainActivity main = registered();
        credit(40);
        BookDetailsFragment details = openBookDetails(main, TITLE);
        get("__test/price?book_id=" + BOOK + "&price=17");
        // The server's price becomes 17 while the details still show 15. The first OK makes the
        // app load the book again instead of paying.
        buyFromOptions(main, details).getView().findViewById(R.id.ok).performClick();
        AppDriver.waitFor("the book to be loaded again", () -> server.calls("/book/" + BOOK) > 0, 10000);
        AppDriver.idle(500);
        // The stale price was not charged.
        assertEquals(40.0, balance().getDouble("SAR"), 0.001);

        DialogFragment payment = buyFromOptions(main, details);
        assertEquals("17", text(payment.getView(), R.id.book_price_value));
        payment.getView().findViewById(R.id.ok).performClick();
        AppDriver.waitFor("the purchase at the new price", () -> access(BOOK) == 1.0, 10000);
        // 40 − 17 leaves 23.
        assertEquals(23.0, balance().getDouble("SAR"), 0.001);
    }

    // ---- Job 2: the end of a sample ----

    @Test
    public void endOfASampleBuysTheBookWithTheBalance() throws Exception {
        get("__test/plans?offered=0");
        // Plans were switched off just before registering, so the sample's end leads to the book
        // purchase rather than to plans.
        MainActivity main = registered();
        credit(40);
        InnerActivity end = endOfSample(main, BOOK);

        end.findViewById(R.id.buy_book).performClick();
        DialogFragment payment = waitForDialog(end, "payment");
        assertEquals("40", text(payment.getView(), R.id.balance_value));
        payment.getView().findViewById(R.id.ok).performClick();

        AppDriver.waitFor("the purchase", () -> end.isFinishing(), 15000);
        assertEquals(1.0, access(BOOK), 0.001);
        assertEquals(25.0, balance().getDouble("SAR"), 0.001);
        // The end screen's purchase goes through /buy-intent exactly once.
        assertEquals(1, server.calls("/buy-intent/" + BOOK));
    }

    @Test
    public void aBalanceThatChangedBeforePayingIsReloadedAndTheSampleScreenStays() throws Exception {
        get("__test/plans?offered=0");
        // Plans are switched off just before registering, as in the test above.
        MainActivity main = registered();
        credit(40);
        InnerActivity end = endOfSample(main, BOOK);
        end.findViewById(R.id.buy_book).performClick();
        DialogFragment payment = waitForDialog(end, "payment");
        // The server balance becomes 45 while the sheet still shows 40.
        credit(5);

        payment.getView().findViewById(R.id.ok).performClick();
        AppDriver.waitFor("the sheet with the new balance", () -> {
            Fragment again = end.getSupportFragmentManager().findFragmentByTag("payment");
            // Pressing OK reloads the balance and shows the sheet again with 45, instead of
            // paying.
            return again != null && again.getView() != null && text(again.getView(), R.id.balance_value).equals("45");
        }, 10000);
        // The sample screen stays open after the reload.
        assertFalse(end.isFinishing());
        assertEquals(45.0, balance().getDouble("SAR"), 0.001);
    }

    @Test
    public void thePaymentSheetRestoredAfterTheProcessEndedClosesItself() throws Exception {
        get("__test/plans?offered=0");
        MainActivity main = registered();
        credit(40);
        InnerActivity end = endOfSample(main, BOOK);
        end.findViewById(R.id.buy_book).performClick();
        waitForDialog(end, "payment");

        Bundle state = new Bundle();
        // Calls Activity's performSaveInstanceState by reflection to capture the state the system
        // would keep when the process ends.
        ReflectionHelpers.callInstanceMethod(Activity.class, end, "performSaveInstanceState",
                ReflectionHelpers.ClassParameter.from(Bundle.class, state));
        // A new activity built from that state and the same intent stands for the app coming back.
        InnerActivity restored = Robolectric.buildActivity(InnerActivity.class, end.getIntent()).setup(state).get();
        AppDriver.idle(300);
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("payment"));
    }

    // ---- Job 3: the purchase screen ----

    @Test
    public void aCouponBringsThePriceWithinTheBalance() throws Exception {
        get("__test/update?forceUpdate=5166");
        // 14 is just short of the 15 price, which leads to the purchase screen; the update flag is
        // set on the server just before.
        Purchase p = purchaseScreen(14);
        assertEquals(p.screen.getString(R.string.required_payment_amount), text(p.screen, R.id.final_label));

        enterCoupon(p.screen, "WELCOME10");
        AppDriver.waitFor("the coupon", () -> p.screen.findViewById(R.id.discount_layout).getVisibility() == View.VISIBLE, 10000);
        // With the coupon applied, the label switches to the balance that remains after paying.
        assertEquals(p.screen.getString(R.string.balance_after_payment), text(p.screen, R.id.final_label));
        p.screen.findViewById(R.id.buy_button).performClick();
        // The purchase screen finishes, and its result goes to the sample screen that started it.
        returnResult(p.screen, p.endSample);

        AppDriver.waitFor("the purchase", () -> access(BOOK) == 1.0, 15000);
        // The 0.5 left is 14 minus the discounted price of 13.5.
        assertEquals(0.5, balance().getDouble("SAR"), 0.001);
    }

    @Test
    public void aWrongCouponIsRefused() throws Exception {
        get("__test/update?forceUpdate=5166");
        Purchase p = purchaseScreen(14);

        enterCoupon(p.screen, "NOPE");
        // A refused code shows a toast, and the screen keeps its first state with the payment card
        // still visible.
        AppDriver.waitFor("the answer", () -> p.screen.getString(R.string.wrong_coupon).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(View.GONE, p.screen.findViewById(R.id.discount_layout).getVisibility());
        assertEquals(p.screen.getString(R.string.required_payment_amount), text(p.screen, R.id.final_label));
        assertEquals(View.VISIBLE, p.screen.findViewById(R.id.payment_card).getVisibility());
    }

    @Test
    public void playBillingPaysThePackageThatCoversThePrice() throws Exception {
        // Billing is available only after this call.
        PlayBilling.pay();
        Purchase p = purchaseScreen(0);
        // The shown package price is also the sign that billing has loaded its products.
        AppDriver.waitFor("the package prices", () -> "25.00 ر.س".equals(text(p.screen, R.id.tier)), 10000);

        p.screen.findViewById(R.id.buy_button).performClick();
        AppDriver.waitFor("the purchase to be recorded and consumed", () -> !PlayBilling.consumed.isEmpty(), 10000);
        // The purchase is recorded with the server exactly once.
        assertEquals(1, server.calls("/record-google-play-purchase"));
        returnResult(p.screen, p.endSample);

        AppDriver.waitFor("the book", () -> access(BOOK) == 1.0, 15000);
        // The 27 the package credits (as the top-up test shows) less the price of 15 leaves 12.
        assertEquals(12.0, balance().getDouble("SAR"), 0.001);
    }

    @Test
    public void withoutPlayBillingNothingIsPaid() throws Exception {
        // PlayBilling was reset in setUp, so billing is unavailable here.
        Purchase p = purchaseScreen(0);
        AppDriver.idle(1000);
        p.screen.findViewById(R.id.buy_button).performClick();
        AppDriver.idle(1000);
        // The screen stays open, and neither the server nor the balance changes.
        assertFalse(p.screen.isFinishing());
        assertEquals(0, server.calls("/record-google-play-purchase"));
        assertEquals(0.0, balance().getDouble("SAR"), 0.001);
    }

    @Test
    public void webCheckoutTopsUpThroughTheServersPageAndBuysTheBook() throws Exception {
        Purchase p = purchaseScreen(0);
        Activity checkout = openWebCheckout(p);
        WebView web = checkout.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The WebView was pointed at the server's checkout page.
        assertTrue(url, url.startsWith(server.baseUrl() + "bookstore.example/site/single-login-pf/2/"));

        // A GET fetches the form; the POST below sends it back with its hidden checkout value and
        // card fields.
        String form = browse(web, url, null);
        String result = browse(web, url, "checkout=" + field(form, "checkout") + "&card_number=4111111111111111"
                + "&expiry=12/30&cvv=123&action=pay");
        // The result page's script calls the app's bridge, which sets the result and finishes
        // checkout.
        bridge(web, result);

        assertTrue(checkout.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());
        // The result is relayed up each level: checkout to the purchase screen, then purchase to
        // the sample screen.
        returnResult(checkout, p.screen);
        returnResult(p.screen, p.endSample);
        AppDriver.waitFor("the book", () -> access(BOOK) == 1.0, 15000);
        // The same 27 top-up less 15 as the billing path.
        assertEquals(12.0, balance().getDouble("SAR"), 0.001);
    }

    @Test
    public void aCancelledWebCheckoutReportsFailureAndOnlyTheCheckoutPageIsHeard() throws Exception {
        Purchase p = purchaseScreen(0);
        Activity checkout = openWebCheckout(p);
        WebView web = checkout.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        String form = browse(web, url, null);

        // Once the WebView is on another address, a success call through the bridge must not
        // finish checkout.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/pay", null);
        call(web, "success");
        assertFalse(checkout.isFinishing());

        // A cancel on the real checkout page finishes with RESULT_CANCELED, which the purchase
        // screen passes on.
        bridge(web, browse(web, url, "checkout=" + field(form, "checkout") + "&action=cancel"));
        assertTrue(checkout.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(checkout).getResultCode());
        returnResult(checkout, p.screen);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p.screen).getResultCode());
        assertEquals(0.0, balance().getDouble("SAR"), 0.001);
    }

    // ---- Job 4: balance, top-up and ledger ----

    @Test
    public void theBalanceScreenTopsUpWithAPlayPackage() throws Exception {
        // Billing is enabled before the app starts.
        PlayBilling.pay();
        MainActivity main = registered();
        InnerActivity balance = balanceScreen(main);
        assertEquals(balance.getString(R.string.no_balance), text(balance, R.id.balance_value));

        InnerActivity topUp = topUpScreen(balance);
        PackageView second = topUp.findViewById(R.id.package2);
        // The second package shows a +2 extra.
        assertTrue(AppDriver.texts(second).toString(), AppDriver.texts(second).contains("+2 هدية"));
        second.performClick();

        AppDriver.waitFor("the top-up", () -> topUp.isFinishing() && !PlayBilling.consumed.isEmpty(), 10000);
        // The second package credits 27 on the server, and the screen later shows it.
        assertEquals(27.0, balance().getDouble("SAR"), 0.001);
        AppDriver.waitFor("the new balance", () -> text(balance, R.id.balance_value).contains("27"), 10000);
    }

    @Test
    public void withoutPlayBillingATopUpPaysNothing() throws Exception {
        MainActivity main = registered();
        InnerActivity topUp = topUpScreen(balanceScreen(main));
        // Without billing, the fifth package is hidden.
        assertEquals(View.GONE, topUp.findViewById(R.id.package5).getVisibility());

        topUp.findViewById(R.id.package1).performClick();
        // Tapping a package then neither finishes the screen nor records a purchase.
        AppDriver.idle(1500);
        assertFalse(topUp.isFinishing());
        assertEquals(0, server.calls("/record-google-play-purchase"));
        assertEquals(0.0, balance().getDouble("SAR"), 0.001);
    }

    @Test
    public void theLedgerShowsTheTransactionsPageByPage() throws Exception {
        // 31 credits make 31 ledger rows: a first page of 30 and one more.
        RecyclerView rows = ledgerOf(31);

        LedgerAdapter adapter = (LedgerAdapter) rows.getAdapter();
        AppDriver.waitFor("the first page", () -> adapter.getLedgerItems().size() == 30, 10000);
        assertTrue(adapter.canLoadMore());

        // Scrolling to the last row and then past it triggers the next page.
        rows.scrollToPosition(adapter.getItemCount() - 1);
        AppDriver.idle(200);
        rows.scrollBy(0, 100);
        AppDriver.waitFor("the second page", () -> adapter.getLedgerItems().size() == 31, 10000);
        assertFalse(adapter.canLoadMore());
        // The page after the first is asked for once, as /get-ledger/AR/30/1.
        assertEquals(1, server.calls("/get-ledger/AR/30/1"));
        assertTrue(AppDriver.texts(rows).toString(), AppDriver.texts(rows).contains("test top-up"));
    }

    @Test
    public void aLedgerOfExactlyOnePageEndsWithoutAnError() throws Exception {
        // Exactly 30 rows fill the first page, so the next page comes back empty.
        RecyclerView rows = ledgerOf(30);

        LedgerAdapter adapter = (LedgerAdapter) rows.getAdapter();
        AppDriver.waitFor("the first page", () -> adapter.getLedgerItems().size() == 30, 10000);
        rows.scrollToPosition(adapter.getItemCount() - 1);
        AppDriver.idle(200);
        rows.scrollBy(0, 100);
        AppDriver.waitFor("the empty second page", () -> !adapter.canLoadMore(), 10000);
        AppDriver.idle(200);
        assertEquals(30, adapter.getItemCount());
        // The empty page ends paging without an error toast.
        assertFalse(rows.getContext().getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.calls("/get-ledger/AR/30/1"));
    }

    // ---- The way there ----

    /** Signs up, credits the balance the given number of times and opens the ledger from the balance screen. */
    private RecyclerView ledgerOf(int credits) throws IOException {
        // Each credit is a separate server transaction, so the loop makes one ledger row per
        // credit.
        MainActivity main = registered();
        for (int i = 1; i <= credits; i++) {
            credit(i);
        }
        InnerActivity balance = balanceScreen(main);
        balance.findViewById(R.id.transactions_container).performClick();
        // The ledger activity is launched from the intent the balance row started.
        Activity ledger = AppDriver.launch(startedActivity(UserTransactionsActivity.class));
        return ledger.findViewById(R.id.lvBooks);
    }

    /** Starts the program and signs up with an e-mail account, as the registration screen does. */
    static MainActivity registered() {
        MainActivity main = AppDriver.startApp();
        // answer[0] marks that the callback ran and answer[1] holds its result; an array lets the
        // lambda write them.
        boolean[] answer = new boolean[2];
        LoginHelper.getInstance(main).register("سارة علي", EMAIL, "secret123", (ok, code) -> {
            answer[0] = true;
            answer[1] = ok;
        });
        AppDriver.waitFor("the registration", () -> answer[0], 10000);
        assertTrue(answer[1]);
        return main;
    }

    /** Taps the book's card in the home feed and returns its details screen. */
    static BookDetailsFragment openBookDetails(MainActivity main, String title) {
        RecyclerView feed = main.findViewById(R.id.cms_recycler);
        AppDriver.waitFor("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 1, 10000);
        View card = null;
        // Only bound rows can be searched, so each position is scrolled into view first; the loop
        // stops at the first card found.
        for (int i = 0; i < feed.getAdapter().getItemCount() && card == null; i++) {
            feed.scrollToPosition(i);
            AppDriver.idle(100);
            card = clickableWith(feed, title);
        }
        assertNotNull("a card of " + title + " in the home feed", card);
        card.performClick();
        AppDriver.idle(300);
        // A card in a row of books opens the quick details sheet; tapping it opens the details.
        BookDetailsBottomSheet sheet = fragment(main, BookDetailsBottomSheet.class);
        if (sheet != null) {
            // Tapping the sheet's view opens the full details fragment.
            sheet.getView().performClick();
        }
        BookDetailsFragment[] details = new BookDetailsFragment[1];
        // The assignment inside the condition keeps the fragment found by the last check.
        AppDriver.waitFor("the book's details", () -> (details[0] = fragment(main, BookDetailsFragment.class)) != null
                && details[0].getView() != null, 10000);
        // Lets the details finish loading before the caller reads them.
        AppDriver.idle(500);
        return details[0];
    }

    /** The innermost clickable view showing the text. */
    private static View clickableWith(View view, String text) {
        // Invisible subtrees are skipped entirely.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched before the view itself, so the deepest clickable match is
                // returned.
                View found = clickableWith(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return view.hasOnClickListeners() && AppDriver.texts(view).contains(text) ? view : null;
    }

    /** Options, then "buy": returns the payment sheet. */
    static DialogFragment buyFromOptions(MainActivity main, BookDetailsFragment details) {
        details.getView().findViewById(R.id.options_button).performClick();
        // Options and payment are both dialog fragments, looked up by tag.
        DialogFragment options = waitForDialog(main, "options");
        options.getView().findViewById(R.id.buy_book).performClick();
        AppDriver.idle(300);
        return waitForDialog(main, "payment");
    }

    static DialogFragment waitForDialog(FragmentActivity activity, String tag) {
        DialogFragment[] dialog = new DialogFragment[1];
        AppDriver.waitFor("the " + tag + " dialog", () -> {
            dialog[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            // A dialog counts as shown only once it is added and has a view.
            return dialog[0] != null && dialog[0].getView() != null && dialog[0].isAdded();
        }, 10000);
        return dialog[0];
    }

    /**
     * The sample of the book has been downloaded and opened in the reader (its launcher, as the
     * download hands over); the reader reports the end of the sample. Returns the screen the app
     * opens then.
     */
    static InnerActivity endOfSample(MainActivity main, int bookId) throws Exception {
        // Fetches the book from the store API so that the download request matches what the app
        // would hand over.
        ResultBook book = (ResultBook) StoreServer.getInstance(main).getBook(bookId).getResults().get(0);
        Intent launcher = new Intent(main, ReaderLauncherActivity.class)
                .putExtra("downloadRequest", new DownloadRequest(book))
                .putExtra("path", main.getFilesDir() + "/" + bookId + ".ixtara");
        // It finishes in onCreate, so the system goes no further with it.
        Robolectric.buildActivity(ReaderLauncherActivity.class, launcher).create();
        // The reader intent is picked out by the listener it carries, the way the reader reports
        // back.
        Intent reader = startedActivityWith("readerListener");
        ReaderListener listener = reader.getParcelableExtra("readerListener");
        // Calling the listener stands for the reader reaching the end of the sample.
        listener.onSampleEnded();
        Intent next = startedActivity(InnerActivity.class);
        return AppDriver.launch(next);
    }

    /** The purchase screen a sample's end leads to when the balance (given) is short of the price. */
    Purchase purchaseScreen(double credit) throws Exception {
        get("__test/plans?offered=0");
        // The registration that follows sets up the account that the credit goes to.
        MainActivity main = registered();
        // A zero credit is skipped, leaving the balance at 0.
        if (credit > 0) {
            credit(credit);
        }
        Purchase p = new Purchase();
        p.endSample = endOfSample(main, BOOK);
        assertNotNull(fragment(p.endSample, EndSampleFragment.class));
        p.endSample.findViewById(R.id.buy_book).performClick();
        DialogFragment payment = waitForDialog(p.endSample, "payment");
        // A balance short of the price turns OK into the charge-balance button.
        assertEquals(p.endSample.getString(R.string.charge_balance), text(payment.getView(), R.id.ok));
        payment.getView().findViewById(R.id.ok).performClick();
        // OK then opens the native store with the purchase fragment.
        p.screen = AppDriver.launch(startedActivity(NativeStoreActivity.class));
        assertNotNull(fragment(p.screen, PurchaseBookFragment.class));
        AppDriver.idle(300);
        return p;
    }

    /**
     * The two screens a purchase test needs: the sample screen, which receives the final result,
     * and the purchase screen.
     */
    static final class Purchase {
        InnerActivity endSample;
        NativeStoreActivity screen;
    }

    static void enterCoupon(Activity screen, String code) {
        EditText coupon = screen.findViewById(R.id.coupon_code_et);
        // The coupon field must be visible, or the code cannot be entered.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.coupon_code_card).getVisibility());
        coupon.setText(code);
        // An Enter key press submits the code.
        coupon.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** "Other methods", then buy: the checkout screen the app opens with its one-time token. */
    static Activity openWebCheckout(Purchase p) {
        ((RadioButton) p.screen.findViewById(R.id.other_payment_methods_checkbox)).setChecked(true);
        p.screen.findViewById(R.id.buy_button).performClick();
        // Web checkout opens a second NativeStoreActivity that carries the checkout token.
        Intent intent = startedActivity(NativeStoreActivity.class);
        assertTrue(intent.hasExtra(NativeStoreActivity.EXTRA_CHECKOUT_TOKEN));
        Activity checkout = AppDriver.launch(intent);
        assertNotNull(fragment((FragmentActivity) checkout, WebCheckoutFragment.class));
        return checkout;
    }

    /** What the WebView does with an address: tells its client, then fetches the page (GET, or POST of the form). */
    static String browse(WebView web, String url, String form) throws IOException {
        // The shadow WebView loads nothing, so the client is told of the address and the page is
        // fetched by hand. A non-null form turns the fetch into a POST.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        return request("GET", url, null, form);
    }

    /** Runs the page's script: its calls of window.Android.x(). */
    static void bridge(WebView web, String html) throws Exception {
        // Only the first bridge call in the page is run.
        Matcher m = Pattern.compile("window\\.Android\\.(\\w+)\\(\\)").matcher(html);
        assertTrue(html, m.find());
        // That call is then made on the bridge object by name.
        call(web, m.group(1));
    }

    static void call(WebView web, String method) throws Exception {
        // The object the page reaches as window.Android.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        Method m = bridge.getClass().getMethod(method);
        // Reflection needs access to call a method of a class that may not be public.
        m.setAccessible(true);
        m.invoke(bridge);
        // Lets what the call posts run before the caller checks it.
        AppDriver.idle(100);
    }

    static String field(String html, String name) {
        // Expects name before value inside one input tag.
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    /** Settings, from the profile tab, then the balance row. */
    static InnerActivity balanceScreen(MainActivity main) {
        // The profile tab hosts the settings button.
        main.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_navigation)
                .setSelectedItemId(R.id.action_user_profile);
        AppDriver.idle(500);
        main.findViewById(R.id.settings).performClick();
        InnerActivity settings = AppDriver.launch(startedActivity(InnerActivity.class));
        settings.findViewById(R.id.balance_view).performClick();
        // Settings and the balance screen are both InnerActivity, each launched from the intent
        // the previous screen started.
        return AppDriver.launch(startedActivity(InnerActivity.class));
    }

    /** The balance row of the balance screen opens the top-up packages. */
    static InnerActivity topUpScreen(InnerActivity balance) {
        balance.findViewById(R.id.balance_container).performClick();
        InnerActivity topUp = AppDriver.launch(startedActivity(InnerActivity.class));
        // The fourth package being visible marks that the packages have loaded.
        AppDriver.waitFor("the packages", () -> topUp.findViewById(R.id.package4).getVisibility() == View.VISIBLE, 10000);
        return topUp;
    }

    // ---- Helpers ----

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Searches every fragment of the activity, including nested child fragments.
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
            // Child managers are searched only for added fragments, depth first.
            if (f.isAdded()) {
                T child = find(f.getChildFragmentManager().getFragments(), type);
                if (child != null) return child;
            }
        }
        return null;
    }

    /** The next activity of the class the app started, skipping others. */
    static Intent startedActivity(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        AppDriver.waitFor(type.getSimpleName() + " to be started", () -> {
            Intent next;
            // Intents for other classes are removed from the queue and lost to later calls.
            while ((next = AppDriver.nextStartedActivity()) != null) {
                // A started intent with no component is passed over.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    static Intent startedActivityWith(String extra) {
        Intent[] found = new Intent[1];
        AppDriver.waitFor("an activity with " + extra, () -> {
            Intent next;
            // Intents without the extra are removed from the queue and lost to later calls.
            while ((next = AppDriver.nextStartedActivity()) != null) {
                if (next.hasExtra(extra)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    static boolean startedService(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Each read consumes a service intent, so unmatched ones are gone for later checks.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The activities started for a result so far, as Robolectric records them. */
    private static final List<ShadowActivity.IntentForResult> sForResults = new ArrayList<>();

    /** Hands the finished child's result to the activity that started it, as the system does. */
    static void returnResult(Activity child, Activity parent) {
        // The child must already have finished, so that its result code is final.
        assertTrue(child.isFinishing());
        ShadowActivity.IntentForResult next;
        // Reading consumes the shadow's queue, so requests are kept in sForResults for later
        // children of the same parent.
        while ((next = shadowOf(parent).getNextStartedActivityForResult()) != null) {
            sForResults.add(next);
        }
        Intent request = child.getIntent();
        ShadowActivity.IntentForResult started = null;
        for (ShadowActivity.IntentForResult f : sForResults) {
            // A match needs the same intent filter and the same extra keys; with several matches,
            // the last one wins.
            if (f.intent.filterEquals(request) && f.intent.getExtras() != null && request.getExtras() != null
                    && f.intent.getExtras().keySet().equals(request.getExtras().keySet())) {
                started = f;
            }
        }
        assertNotNull("the request that started " + request, started);
        // Removing the used request keeps it from matching again.
        sForResults.remove(started);
        // Delivers the child's result to the parent under the original request code.
        shadowOf(parent).callOnActivityResult(started.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppDriver.idle(300);
    }

    void credit(double amount) throws IOException {
        get("__test/balance?amount=" + amount + "&email=" + URLEncoder.encode(EMAIL, StandardCharsets.UTF_8));
    }

    String get(String path) throws IOException {
        // A plain GET to the stub server's base address.
        return request("GET", server.baseUrl() + path, null, null);
    }

    /** The user's balance as the server has it. */
    JSONObject balance() throws Exception {
        String body = request("GET", server.baseUrl() + "api.bookstore.example/v7/store/android/get-balance", token(), null);
        // Returns the result object, whose keys are currency codes.
        return new JSONObject(body).getJSONObject("result");
    }

    /** How much of the book the server lets the user read (1 when owned); 0 when not in the library. */
    double access(int bookId) {
        try {
            // The empty form makes this a POST with an empty body.
            String body = request("GET", server.baseUrl() + "api.bookstore.example/v7/books/get-user-books", token(), "");
            JSONArray books = new JSONObject(body).getJSONArray("result");
            for (int i = 0; i < books.length(); i++) {
                if (books.getJSONObject(i).getInt("book_id") == bookId) {
                    return books.getJSONObject(i).getDouble("book_access");
                }
            }
            // A book missing from the list counts as 0.
            return 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String token() {
        // The access token saved at sign-up, sent as a bearer token.
        return LoginSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserAccessToken();
    }

    /** A plain HTTP request; a form makes it a POST. */
    static String request(String method, String url, String token, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any non-null form, even an empty one, forces a POST.
        c.setRequestMethod(form != null ? "POST" : method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Error statuses are read from the error stream; a null stream gives "".
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
