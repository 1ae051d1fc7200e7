/*
 * Runs the app's main screen: a bottom navigation bar switches between four tab fragments that
 * stay alive and are hidden or shown, and three of those tabs push inner pages (book details, book
 * lists, shelves, web pages) into their own child fragment managers. Three stacks, one per tab,
 * mirror those child back stacks, and activeFragment and activeInnerFragment record what is on
 * screen so that back presses and the goTo* methods reach the right container. onCreate adds the
 * home tab, routes any deep-link extras, and then runs a chain of one-time startup checks: storage
 * banner, update prompt, pending-subscription retry, rating, tracking/privacy and notification
 * dialogs. The options button opens a report sheet whose report path is permission check,
 * screenshot, PNG file and then an email with it attached. EventBus events for closed books and
 * forced logout are received only between onStart and onStop.
 */
package co.ixtara.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.ixtara.app.events.BalanceUpdatedEvent;
import co.ixtara.app.events.BookClosedEvent;
import co.ixtara.app.events.ForceLogoutDialog;
import co.ixtara.app.fragments.CMSFragment;
import co.ixtara.app.fragments.DiscoverFragment;
import co.ixtara.app.fragments.EditProfileFragment;
import co.ixtara.app.fragments.LibraryFragment;
import co.ixtara.app.fragments.ReportBottomSheet;
import co.ixtara.app.fragments.ShelfPageFragment;
import co.ixtara.app.fragments.dialogs.GoalAchievedDialog;
import co.ixtara.app.fragments.store.BookDetailsFragment;
import co.ixtara.app.fragments.store.BookDetailsLayout;
import co.ixtara.app.fragments.store.BookListFragment;
import co.ixtara.app.fragments.store.WebViewFragment;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.InsiderApi;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.ResultForceUpdateValues;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultShelf;
import co.ixtara.app.server.data.user.ResultUser;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.server.subscription.SubscriptionServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.RatingSharedPreferences;
import co.ixtara.app.settings.StoreSettingsManager;
import co.ixtara.app.util.Util;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.shasin.notificationbanner.Banner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemReselectedListener {

    private static final String TAG = "MainActivity";

    /**
     * Shared by the pending-subscription and force-update checks; the book-details fetch, logout
     * and user upsert create their own TaskRunner instances instead.
     */
    TaskRunner mTaskRunner = new TaskRunner();
    /**
     * Home tab root. onNavigationItemReselected swaps in a new instance, so identity checks
     * against this field (as in switchFragment) always compare with the current instance.
     */
    Fragment mCMSFragment = new CMSFragment();

    Fragment mLibraryFragment = new LibraryFragment();

    Fragment mProfileFragment = new EditProfileFragment();

    Fragment mDiscoverFragment = new DiscoverFragment();

    /**
     * Receives the same browse values as the new fragment each time goToBookList(type, query,
     * title) runs.
     */
    final BookListFragment mBookListFragment = new BookListFragment();

    private static final int NOTIFICATION_PERMISSION_CODE = 100;


    /**
     * Manages only the top-level tab fragments in flContent; inner pages go through each tab
     * fragment's child manager.
     */
    final FragmentManager mFragmentManager = getSupportFragmentManager();
    private BottomNavigationView mBottomNavigationView;
    private ImageView mOptionsButton;

    /**
     * The tab fragment currently shown. The goTo* methods and onBackPressed test its type to
     * decide which tab's container and stack receive a page.
     */
    private Fragment activeFragment = mCMSFragment;

    /**
     * mType, mValue and mTitle hold the last browsed list target and feed the share link built
     * when the options button is tapped.
     */
    private String mType;
    private String mValue;
    private String mTitle;
    /**
     * Request code matched in onRequestPermissionsResult to resume the screenshot flow after the
     * storage prompt.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION = 3333;

    /**
     * Each stack mirrors one tab's child back stack. Pushes happen in the switch*InnerFragment
     * methods and pops in onBackPressed, both next to the matching fragment transaction, so the
     * top entry is the visible inner page. The profile tab has no stack.
     */
    private final Stack<Fragment> homeStack = new Stack<>();
    private final Stack<Fragment> discoverStack = new Stack<>();
    private final Stack<Fragment> libraryStack = new Stack<>();

    /**
     * Top inner page of the active tab, or null. onBackPressed uses it to choose between popping
     * an inner page and changing tab.
     */
    private Fragment activeInnerFragment;

    /**
     * Keys read by handleDeepLink. When an intent carries several of them, only the first in that
     * method's if-chain order is handled.
     */
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_QUERY = "extra_query";
    public static final String EXTRA_SORT = "extra_sort";
    public static final String EXTRA_SORT_ORDER = "extra_sort_order";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_BOOK = "book";
    public static final String EXTRA_AUTHOR_ID = "author_id";
    public static final String EXTRA_AUTHOR_TITLE = "author_title";
    public static final String EXTRA_PUBLISHER_ID = "publisher_id";
    public static final String EXTRA_PUBLISHER_TITLE = "publisher_title";
    public static final String EXTRA_CATEGORY_ID = "category_id";
    public static final String EXTRA_CATEGORY_TITLE = "category_title";
    public static final String EXTRA_SERIES_ID = "series_id";

    public static final String EXTRA_URL = "url";

    public static final String EXTRA_SITE = "site";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mOptionsButton = findViewById(R.id.options);

        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        // The home tab is added before anything else so switchFragment can later hide it. The
        // commit is asynchronous, which is why handleDeepLink flushes pending transactions first.
        activeFragment = mCMSFragment;
        mFragmentManager.beginTransaction().add(R.id.flContent, activeFragment).commit();
        // Home is selected before the listener is attached, so this initial selection does not
        // call switchFragment for a fragment that is already being added.
        mBottomNavigationView.setSelectedItemId(R.id.action_home);
        mBottomNavigationView.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
        mBottomNavigationView.setOnNavigationItemReselectedListener(this);


        getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
        // Must run after the home fragment is added, because the inner-page methods drop the
        // request when the tab fragment is not yet added.
        handleDeepLink();

        // With no network the library tab is shown instead of home, since the store tabs need the
        // server.
        if (!Util.isNetworkAvailable(this)) {
            goToShelves();
        }

        // The checks below run in order, and several of them can open dialogs at the same time on
        // first launches.
        setupFilesSizeNotification();

        checkForForceUpdate();

        checkForPendingSubscriptions();

        checkForRateAppDialog();

        showTrackingPermissionDialog();

        checkNotificationPermission();

        // The sheet is rebuilt on every tap. A share link is set only when the top inner page is a
        // book list, e.g. type "author", value "12" and a title give the title, a newline and a
        // store path ending in /author/12/.
        mOptionsButton.setOnClickListener(v -> {
            ReportBottomSheet bottomSheet = new ReportBottomSheet();

            if (activeInnerFragment instanceof BookListFragment) {
                bottomSheet.setShareLink(mTitle + "\nhttp://bookstore.example/" + mType + "/" + mValue + "/");
            }

            bottomSheet.setActionListener(new ReportBottomSheet.ActionListener() {
                @Override
                public void onReport() {
                    // Reporting starts the permission, screenshot, save and email chain.
                    MainActivity.this.checkPermission();
                }

                @Override
                public void contactUs() {
                    Util.showSendEmailDialog(MainActivity.this);
                }
            });
            bottomSheet.setStyle(1, 0);
            bottomSheet.show(getSupportFragmentManager(), "options");
        });
    }




    /**
     * Below API 29 (Android 10) writing the screenshot needs WRITE_EXTERNAL_STORAGE. If it is
     * missing, the chain continues in onRequestPermissionsResult after the user answers;
     * otherwise, and on newer versions, it continues at once.
     */
    private void checkPermission() {
        if(Build.VERSION.SDK_INT < 29) { // Android 10 for storage
            if (!(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION);
            } else {
                takeScreenshotIfPossible();
            }
        } else {
            takeScreenshotIfPossible();
        }
    }

    /**
     * Proceeds only when the external storage state is MEDIA_MOUNTED; any other state ends the
     * flow with a toast and no email.
     */
    private void takeScreenshotIfPossible() {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            takeScreenshot();
        } else {
            Toast.makeText(this, "External storage not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Captures the activity's content view through its drawing cache.
     */
    private void takeScreenshot() {
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.setDrawingCacheEnabled(true);

        // createBitmap copies the cache bitmap so the capture survives turning the cache off on
        // the next line, which releases the cache.
        Bitmap screenshotBitmap = Bitmap.createBitmap(rootView.getDrawingCache());

        rootView.setDrawingCacheEnabled(false);

        // App-specific pictures directory. It is created only when missing, and a failed mkdirs
        // ends the flow with a toast instead of saving.
        File screenshotDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (screenshotDirectory != null && !screenshotDirectory.exists()) {
            boolean success = screenshotDirectory.mkdirs();
            if (success) {
                saveScreenshot(screenshotBitmap, screenshotDirectory);
            } else {
                Toast.makeText(this, "Failed to create directory", Toast.LENGTH_SHORT).show();
            }
        } else {
            saveScreenshot(screenshotBitmap, screenshotDirectory);
        }
    }

    /**
     * Always writes to the same file name, so each report overwrites the previous screenshot.
     */
    private void saveScreenshot(Bitmap screenshotBitmap, File screenshotDirectory) {
        File file = new File(screenshotDirectory, "screenshot.png");

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            screenshotBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            // The file is only emailed after it is confirmed on disk. An IOException anywhere in
            // the write is caught and shown as a toast, with no email.
            if (file.exists()) {
   Toast.makeText(this, "Screenshot saved at: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                sendEmail(file);
            } else {
                Toast.makeText(this, "Failed to save screenshot", Toast.LENGTH_SHORT).show();
            }

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error saving screenshot: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * A null file is expected here: the storage-permission denial path calls this with null, which
     * just shows the toast and returns.
     */
    private void sendEmail(File file) {
        if (file == null || !file.exists()) {
            Toast.makeText(this, "File does not exist", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822"); // Use MIME type for email

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_problem));

        // Properly get the file URI
        Uri uri = FileProvider.getUriForFile(this, "co.ixtara.app.provider", file);

        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this read grant the receiving mail app could not open the content URI of the
        // attachment.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Grant permission

        // Force open Gmail
        emailIntent.setPackage("com.google.android.gm");

        // Setting a package makes startActivity throw ActivityNotFoundException when that app is
        // absent, which triggers the web compose fallback.
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // Gmail is not installed -> fallback to browser
            Toast.makeText(this, "Gmail not installed, opening in browser...", Toast.LENGTH_SHORT).show();

            try {
                // The fallback compose page gets the support address and subject, both
                // URI-encoded, but it cannot carry the screenshot attachment.
                Uri webMailIntent = Uri.parse("https://mail.google.com/mail/?view=cm&fs=1&to=" +
                        Uri.encode(getString(R.string.support_email)) +
                        "&su=" + Uri.encode(getString(R.string.report_problem)));

                startActivity(new Intent(Intent.ACTION_VIEW, webMailIntent));
            } catch (Exception ex) {
                Toast.makeText(this, "No email client installed and cannot open webmail.", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Routes the launch intent's extras to an inner page of the home tab, which is active at this
     * point.
     */
    private void handleDeepLink() {
        // Flushes the asynchronous add of the home fragment so mCMSFragment.isAdded() is true;
        // otherwise switchCMSInnerFragment would return without showing the page.
        mFragmentManager.executePendingTransactions();

        if (getIntent().hasExtra(EXTRA_BOOK)) {
            // -1 is the default for a missing or unreadable id, and in that case no page opens.
            int bookId = getIntent().getIntExtra(EXTRA_BOOK, -1);

            if (bookId != -1) {
                // Go to the Book Details Page
                goToBookDetails(bookId);
            }

        } else if (getIntent().hasExtra(EXTRA_AUTHOR_ID)) {
            String authorTitle = getIntent().getStringExtra(EXTRA_AUTHOR_TITLE);
            int authorId = getIntent().getIntExtra(EXTRA_AUTHOR_ID, -1);
            BookListFragment bookList = new BookListFragment();
            // These share fields are reassigned by goToBookList(BookListFragment) from the
            // fragment's own getters, so the fragment's values are the ones that stay.
            mType = "author";
            mTitle = authorTitle;
            mValue = String.valueOf(authorId);
            bookList.setBrowseValues("author", String.valueOf(authorId), authorTitle);
            goToBookList(bookList);

        } else if (getIntent().hasExtra(EXTRA_CATEGORY_ID)) {
            String categoryTitle = getIntent().getStringExtra(EXTRA_CATEGORY_TITLE);
            int categoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, -1);
            BookListFragment bookList = new BookListFragment();
            bookList.setBrowseValues("category", String.valueOf(categoryId), categoryTitle);
            mType = "category";
            mTitle = categoryTitle;
            mValue = String.valueOf(categoryId);
            goToBookList(bookList);

        } else if (getIntent().hasExtra(EXTRA_PUBLISHER_ID)) {
            String publisherTitle = getIntent().getStringExtra(EXTRA_PUBLISHER_TITLE);
            int publisherId = getIntent().getIntExtra(EXTRA_PUBLISHER_ID, -1);
            BookListFragment bookList = new BookListFragment();
            bookList.setBrowseValues("publisher", String.valueOf(publisherId), publisherTitle);
            mType = "publisher";
            mTitle = publisherTitle;
            mValue = String.valueOf(publisherId);
            goToBookList(bookList);

        } else if (getIntent().hasExtra(EXTRA_SERIES_ID)) {
            int seriesId = getIntent().getIntExtra(EXTRA_SERIES_ID, -1);
            BookListFragment bookList = new BookListFragment();
            // A series link carries no title, so an empty title is passed and mTitle keeps its
            // previous value here.
            bookList.setBrowseValues("series", String.valueOf(seriesId), "");
            mType = "series";
            mValue = String.valueOf(seriesId);
            goToBookList(bookList);

        } else if (getIntent().hasExtra(EXTRA_QUERY)) {

            // Search links pass type, sort, sort order and title as separate extras; any that are
            // absent reach setBrowseValues as null.
            String type = getIntent().getStringExtra(EXTRA_TYPE);
            String query = getIntent().getStringExtra(EXTRA_QUERY);
            String sort = getIntent().getStringExtra(EXTRA_SORT);
            String sortOrder = getIntent().getStringExtra(EXTRA_SORT_ORDER);
            String title = getIntent().getStringExtra(EXTRA_TITLE);

            BookListFragment bookList = new BookListFragment();
            bookList.setBrowseValues(type, query, sort, sortOrder, title);
            mType = type;
            mValue = query;
            mTitle = title;

            goToBookList(bookList);

        } else if (getIntent().hasExtra(EXTRA_URL)) {

            String url = getIntent().getStringExtra(EXTRA_URL);
            gotWebView(url);

        } else if (getIntent().hasExtra(EXTRA_SITE)) {

            String site = getIntent().getStringExtra(EXTRA_SITE);
            if (site != null) {
                openInnerActivity(site);
            }
        }
    }


    /**
     * Maps a site keyword to a screen. Unknown keywords become a store site path opened in the web
     * view, e.g. "terms" opens the page under /site/terms.
     */
    private void openInnerActivity(String site) {
        switch (site) {
            case "about":
                Intent intent = InnerActivity.getAboutIntent(this);
                startActivity(intent);
                break;
            case "login":
                LoginSharedPreferences sharedPreferences = LoginSharedPreferences.getInstance(this);
                // The account screen opens only for an anonymous user whose register type is 0;
                // anyone else gets nothing for "login".
                if (sharedPreferences.isAnonymous() && sharedPreferences.getUserRegisterType() == 0) {
                    Intent accountIntent = new Intent(this, AccountActivity.class);
                    accountIntent.putExtra("type", 0);
                    startActivity(accountIntent);
                }
                break;
            case "contact":
                Util.showSendEmailDialog(this);
                break;
            default:
                openWebView("https://bookstore.example/site/" + site);
                break;
        }
    }

    private void openWebView(String url) {
        gotWebView(url);

    }

    /**
     * Retries sending a purchase that was stored locally but not yet confirmed by the server, once
     * per launch.
     */
    private void checkForPendingSubscriptions() {

        LoginSharedPreferences.PendingPurchase pendingPurchase =
                LoginSharedPreferences.getInstance(this).getPendingSubscription();
        // Runs only when a pending purchase exists and its token is non-empty.
        if (pendingPurchase != null && !pendingPurchase.getPurchaseToken().isEmpty()) {
            mTaskRunner.executeAsync(() -> {
                        // Runs on a background thread; the second lambda receives its result back
                        // for the UI work.
                        ServerResponse serverResponse = SubscriptionServer.getInstance(this)
                                .subscribe(String.valueOf(pendingPurchase.getPurchaseTime()),
                                        pendingPurchase.getPurchaseToken(), pendingPurchase.getProduct(),
                                        LoginSharedPreferences.getInstance(this).getUserAccessToken(), -1);

                        return serverResponse;
                    }
                    , (serverResponse) -> {
                        if (serverResponse != null) {
                            // Success needs status code 0 and a first result of type
                            // ResultBalance; any other shape counts as a server failure.
                            if (serverResponse.getStatus().getCode() == 0 &&
                                    serverResponse.getResults() != null &&
                                    !serverResponse.getResults().isEmpty() &&
                                    serverResponse.getResults().get(0) instanceof ResultBalance) {

                                // If it is successful then clear the preference
                                LoginSharedPreferences.getInstance(this).clearPendingPurchase();

                                // The new balance from the server is saved before the event is
                                // posted, so subscribers read the updated value.
                                StoreSettingsManager.getInstance(getApplicationContext()).setBalance((ResultBalance) serverResponse.getResults().get(0));

                                logSubscriptionSuccessEvent(pendingPurchase.getOrderId(), pendingPurchase.getPurchaseTime(), LoginSharedPreferences.getInstance(this).getUserAccessToken());
                                // Tell the current activity that its subscription has changed

                                EventBus.getDefault().postSticky(new BalanceUpdatedEvent());

                         } else {
                                Util.showToast(this, getString(R.string.error));
                                // if we got a different server error then log this into firebase
                                logSubscriptionFailedServer(pendingPurchase.getOrderId(), pendingPurchase.getPurchaseTime(),
                                        LoginSharedPreferences.getInstance(this).getUserAccessToken(),
                                        String.valueOf(serverResponse.getStatus().getCode()),
                                        serverResponse.getStatus().getMsg());
                            }
                        } else {
                            // A null response is logged with an empty code and a fixed message,
                            // since there is no status to read.
                            Util.showToast(this, getString(R.string.error));
                            logSubscriptionFailedServer(pendingPurchase.getOrderId(), pendingPurchase.getPurchaseTime(),
                                    LoginSharedPreferences.getInstance(this).getUserAccessToken(),
                                    "", "serverResponseNull");

                        }

                    });
        }


    }
    /**
     * Check for notification permission and ask the user to enable
     * notifications if they are turned off
     */
    private void checkForNotificationPermission() {

        // A one-shot flag: it is cleared before the check, so the dialog appears at most once even
        // if notifications stay off.
        if (!LoginSharedPreferences.getInstance(this).getAskNotificationPermission()) {
            // No need to ask for notification permission
            return;
        }

        LoginSharedPreferences.getInstance(this).setAskNotificationPermission(false);

        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            // Notifications are off, show a dialog requesting to open them
            showNotificationPermissionDialog();
        }
    }

    /**
     * Opens this app's store page, preferring the store app over the browser.
     */
    private void openGooglePlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.ixtara.app"));

        final PackageManager pm = getPackageManager();
        // Lists every activity able to handle the market link and launches the one whose package
        // is the Play Store app directly, in a new task.
        final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        for (final ResolveInfo info : matches) {
            final String pname = info.activityInfo.applicationInfo.packageName;
            if ("com.android.vending".equals(pname)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                final ComponentName cn = new ComponentName(pname, info.activityInfo.name);
                intent.setComponent(cn);
                startActivity(intent);
                return;
            }
        }

        // Google Play is not available, open the store page in the browser
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=co.ixtara.app");
        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(webIntent);
    }

    /**
     * Shows the rating prompt on exactly the third app opening; a count of 2 or 4 returns without
     * a dialog.
     */
    private void checkForRateAppDialog() {

        if (LoginSharedPreferences.getInstance(this).getAppOpeningTimes() != 3) {
            // Only ask for rating on the third launch of the app
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        View view = getLayoutInflater().inflate(R.layout.rating_dialog, null);
        alertDialog.setView(view);
        final AlertDialog dialog = alertDialog.create();
        // Clear preferences when dialog dismisses
        dialog.setOnDismissListener(dialog1 -> {
            RatingSharedPreferences.getInstance(this).resetAppRateDialog();
        });

        // Sending feedback
        view.findViewById(R.id.like_view).setOnClickListener(v -> {

            // Each button removes the dismiss listener before dismissing, so the reset above does
            // not undo the preference the button just set.
            openGooglePlayStore();
            RatingSharedPreferences.getInstance(this).setShowRateDialog(false);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });
        view.findViewById(R.id.unlike_view).setOnClickListener(v -> {

            Util.showSendEmailDialog(this);
            RatingSharedPreferences.getInstance(this).setShowRateDialog(false);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });
        // Hide the do not ask view
        view.findViewById(R.id.do_not_ask_view).setVisibility(View.GONE);
        view.findViewById(R.id.do_not_ask_view_separator).setVisibility(View.GONE);
        view.findViewById(R.id.ask_later_view).setOnClickListener(v -> {
            RatingSharedPreferences.getInstance(this).resetAppRateDialog();
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Explains that notifications are off. The ok button opens the app's settings page; later just
     * closes the dialog.
     */
    private void showNotificationPermissionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        View view = getLayoutInflater().inflate(R.layout.notification_permission_dialog, null);
        alertDialog.setView(view);
        final AlertDialog dialog = alertDialog.create();

        // Open Settings
        view.findViewById(R.id.ok).setOnClickListener(v -> {

            openAppSettings();
            dialog.setOnDismissListener(null);
            dialog.dismiss();

        });
        // Later
        view.findViewById(R.id.later).setOnClickListener(v -> {

            dialog.setOnDismissListener(null);
            dialog.dismiss();

        });

        dialog.show();

    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" data URI makes the details-settings screen open for this app rather than
        // a generic list.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Log Firebase event for a subscription server error
     *
     * @param id      - The order id of the purchase
     * @param errorCode - The error code returned by the server
     */
    private void logSubscriptionFailedServer(String id, String date, String purchaseToken, String errorCode,
                                             String errorMessage) {
        // Log Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(this).getUserId());
        bundle.putString("transaction_error_message", errorMessage);
        bundle.putString("transaction_error_code", errorCode);
        bundle.putString("access_token", purchaseToken);
        bundle.putString("transaction_id", id);
        bundle.putString("purchase_date", date);
        mFirebaseAnalytics.logEvent("Subscription_failed_server", bundle);
    }



    /**
     * Log Firebase log with subscription completed successfully
     *
     * @param id    - The order id of the purchase
     * @param date  - The date of the purchase
     */
    private void logSubscriptionSuccessEvent(String id, String date, String accessToken) {
        // Records a confirmed subscription, with the order id and purchase time of the stored
        // pending purchase.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(this).getUserId());
        bundle.putString("access_token", accessToken);
        bundle.putString("transaction_id", id);
        bundle.putString("purchase_date", date);
        mFirebaseAnalytics.logEvent("Subscription_complete_server", bundle);
    }








    /**
     * Fetches server update thresholds in the background and compares them with a local number.
     */
    private void checkForForceUpdate() {
        // Takes the first four digits of the literal: "7067100".substring(0, 4) is "7067", so
        // currentVersion is 7067.
        int currentVersion = Integer.parseInt(String.valueOf(7067100).substring(0, 4));
        mTaskRunner.executeAsync(() -> StoreServer.getInstance(this).getForceUpdateValues(), response -> {
            if (response == null) {
                // A null response is treated as a network problem and only logged; no dialog and
                // no coupon flag change.
                logNetworkIssueEvent("https://update-files.example/update.json");
            } else if (response.getResults() != null && !response.getResults().isEmpty()) {
                ArrayList<Result> resultsList = response.getResults();
                int latestVersion = ((ResultForceUpdateValues) resultsList.get(0)).getLatestVersion();
                int forceUpdateVersion = ((ResultForceUpdateValues) resultsList.get(0)).getForceUpdateVersion();
                boolean showCoupon = false;
                // The coupon flag becomes true only when the server value equals exactly 5166; any
                // other value stores false.
                if (((ResultForceUpdateValues) resultsList.get(0)).getShowCouponCode() == 5166) {
                    showCoupon = true;
                }

                // The force check wins: with force 7068 and latest 7070 only the blocking dialog
                // shows, while with force 7000 and latest 7070 the optional one shows instead.
                if (forceUpdateVersion > currentVersion) {
                    // Show force update message
                    showForceUpdateMessage();
                } else if (latestVersion > currentVersion) {
                    // Show latest update message
                    showLatestUpdateMessage();
                }

                // Save whether the coupon code should be shown
                LoginSharedPreferences.getInstance(this).setShowCouponCode(showCoupon);
            }
        });
    }

    private void showLatestUpdateMessage() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        alertDialog.setTitle(getString(R.string.force_update_title));
        alertDialog.setMessage(getString(R.string.new_update_message));
        // Tries the market link first and falls back to the web store page if starting it throws.
        alertDialog.setPositiveButton(getString(R.string.update), (dialog, which) -> {
            // Open the app in google play
            Intent intent;
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.ixtara.app"));
                startActivity(intent);
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=co.ixtara.app"));
                startActivity(intent);
            }
        });
        // A null listener still closes the dialog, which lets the user skip this update.
        alertDialog.setNegativeButton(getString(R.string.later), null);


        alertDialog.show();
    }

    private void showForceUpdateMessage() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        alertDialog.setTitle(getString(R.string.force_update_title));
        alertDialog.setMessage(getString(R.string.force_update_message));
        alertDialog.setPositiveButton(getString(R.string.update), (dialog, which) -> {
            // Open the app in google play
            Intent intent;
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.ixtara.app"));
                startActivity(intent);
            } catch (Exception e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=co.ixtara.app"));
                startActivity(intent);
            }
        });
        // Not cancelable and with no negative button, so back presses and outside taps cannot
        // close this prompt.
        alertDialog.setCancelable(false);


        alertDialog.show();
    }

    /**
     * Shows a warning banner when the app's files folder reaches a size threshold.
     */
    private void setupFilesSizeNotification() {
        File path = new File(Util.getIxtaraFolderPath(this));
        long ixtaraFolderSize = Util.getFolderFilesSize(path);

        // Anything below 500, as returned by getFolderFilesSize, shows nothing.
        if (ixtaraFolderSize < 500L) {
            // Still no need to show anything, since the folder size is below the limit
            return;
        } else {
            // Show something on top indicating that the user needs to clear files
            Banner.make(findViewById(android.R.id.content), this, Banner.TOP, R.layout.file_warning_banner);

            // The views are looked up through the library's shared Banner instance, which refers
            // to the banner just created by make.
            TextView warningMsg = Banner.getInstance().getBannerView().findViewById(R.id.msg_text);
            RelativeLayout cancel = Banner.getInstance().getBannerView().findViewById(R.id.rlCancel);

            warningMsg.setText(R.string.files_warning_msg);
            cancel.setOnClickListener(v -> Banner.getInstance().dismissBanner());
            Banner.getInstance().show();
        }
    }


    /**
     * Returning true marks the tapped item as selected. Returning false leaves the previous tab
     * highlighted, which is used when the user is redirected to the account screen.
     */
    private final NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
            = item -> {
        mOptionsButton.setVisibility(View.VISIBLE);
        LoginSharedPreferences sharedPreferences = LoginSharedPreferences.getInstance(MainActivity.this);
        int itemId = item.getItemId();
        if (itemId == R.id.action_home) {
            switchFragment(mCMSFragment);
            mOptionsButton.clearColorFilter();
            return true;
        } else if (itemId == R.id.action_discover) {
            switchFragment(mDiscoverFragment);
            mOptionsButton.clearColorFilter();
            return true;
        } else if (itemId == R.id.action_library) {
            // Library and profile need an account: anonymous users with register type 0 go to
            // AccountActivity and the tab does not change.
            if (sharedPreferences.isAnonymous() && sharedPreferences.getUserRegisterType() == 0) {
                Intent loginIntent = new Intent(MainActivity.this, AccountActivity.class);
                loginIntent.putExtra("type", 0);
                startActivity(loginIntent);
                return false;
            } else {
                switchFragment(mLibraryFragment);
                mOptionsButton.clearColorFilter();
                return true;
            }
        } else if (itemId == R.id.action_user_profile) {
            if (sharedPreferences.isAnonymous() && sharedPreferences.getUserRegisterType() == 0) {
                Intent loginIntent = new Intent(MainActivity.this, AccountActivity.class);
                loginIntent.putExtra("type", 0);
                startActivity(loginIntent);
                return false;
            } else {
                switchFragment(mProfileFragment);
                // Only the profile tab swaps the options icon and tints it white; the other tabs
                // clear the tint.
                mOptionsButton.setImageDrawable(getResources().getDrawable(R.drawable.options_menu));
                mOptionsButton.setColorFilter(getResources().getColor(R.color.fixed_white));
                return true;
            }
        }
        return false;
    };

    /**
     * Re-tapping the active tab rebuilds it from a new instance; re-tapping a tab that is not
     * active does nothing here.
     */
    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {
        mOptionsButton.setVisibility(View.VISIBLE);
        int itemId = item.getItemId();
        if (itemId == R.id.action_home) {
            if (activeFragment instanceof CMSFragment) {
                // switchFragment then sees a new target, so it hides the old instance and adds the
                // new one to flContent.
                mCMSFragment = new CMSFragment();
                switchFragment(mCMSFragment);
                mOptionsButton.clearColorFilter();
            }
        } else if (itemId == R.id.action_discover) {
            if (activeFragment instanceof DiscoverFragment) {
                mDiscoverFragment = new DiscoverFragment();
                switchFragment(mDiscoverFragment);
                mOptionsButton.clearColorFilter();
            }
        } else if (itemId == R.id.action_library) {
            if (activeFragment instanceof LibraryFragment) {
                mLibraryFragment = new LibraryFragment();
                switchFragment(mLibraryFragment);
                mOptionsButton.clearColorFilter();
            }
        } else if (itemId == R.id.action_user_profile) {
            if (activeFragment instanceof EditProfileFragment) {
                mProfileFragment = new EditProfileFragment();
                switchFragment(mProfileFragment);
                mOptionsButton.setImageDrawable(getResources().getDrawable(R.drawable.options_menu));
                mOptionsButton.setColorFilter(getResources().getColor(R.color.fixed_white));
            }
        }
    }


    /**
     * Hides the inner page and the current tab, adds the target on first use or shows it
     * afterwards, and then restores the top of the target tab's stack as the active inner page.
     */
    private void switchFragment(Fragment targetFragment) {
        // Null targets and the current tab are ignored, so re-showing the same tab never hides it.
        if (targetFragment == null || targetFragment == activeFragment) {
            return;
        }
        hideActiveInnerFragment();
        mFragmentManager.beginTransaction()
                .hide(activeFragment)
                .commit();

        if (!targetFragment.isAdded()) {
            mFragmentManager.beginTransaction()
                    .add(R.id.flContent, targetFragment)
                    .commit();
        } else {
            mFragmentManager.beginTransaction()
                    .show(targetFragment)
                    .commit();
        }

        activeFragment = targetFragment;
        // Identity checks pick the stack; the profile tab matches none and gets a null inner page.
        Stack<Fragment> innerStack = targetFragment == mCMSFragment ? homeStack
                : targetFragment == mDiscoverFragment ? discoverStack
                : targetFragment == mLibraryFragment ? libraryStack : null;
        activeInnerFragment = innerStack == null || innerStack.isEmpty() ? null : innerStack.peek();
        if (activeInnerFragment != null && activeInnerFragment.isAdded()) {
            // The restored inner page is re-shown through its own parent, the tab's child manager,
            // because hideActiveInnerFragment hid it there.
            activeInnerFragment.getParentFragmentManager().beginTransaction().show(activeInnerFragment).commit();
        }
    }

    /**
     * Hides the current inner page through its own manager so it is hidden when its tab comes
     * back, until switchFragment re-shows the top of that tab's stack.
     */
    private void hideActiveInnerFragment() {
        if (activeInnerFragment != null
                && activeInnerFragment.isAdded()
                && !activeInnerFragment.isDetached()) {
            activeInnerFragment.getParentFragmentManager()
                    .beginTransaction()
                    .hide(activeInnerFragment).commit();
        }
    }

    /**
     * Discover stacks pages with add, so earlier pages remain underneath. The request is dropped,
     * with nothing pushed, when the tab fragment is not added.
     */
    public void switchDiscoverInnerFragment(Fragment fragment) {
        if (!mDiscoverFragment.isAdded()) {
            return;
        }

        if (fragment != null) {
            // commitAllowingStateLoss lets navigation from async callbacks commit even after the
            // activity state is saved, at the cost of the transaction possibly not being restored.
            mDiscoverFragment.getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.discover_fragment_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            discoverStack.push(fragment);
            activeInnerFragment = fragment;
        }
    }

    public void switchLibraryInnerFragment(Fragment fragment) {
        if (!mLibraryFragment.isAdded()) {
            return;
        }

        if (fragment != null) {
            // Library uses replace, so only the newest page stays in the container; popping the
            // back stack brings the previous one back.
            mLibraryFragment.getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.library_fragment_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            libraryStack.push(fragment);
            activeInnerFragment = fragment;
        }
    }

    public void switchCMSInnerFragment(Fragment fragment) {
        if (!mCMSFragment.isAdded()) {
            return;
        }

        // Also skips the page that is already the active inner page, so the same fragment is never
        // added or pushed twice in a row.
        if (fragment != null && fragment != activeInnerFragment) {
            mCMSFragment.getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.cms_fragment_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            homeStack.push(fragment);
            activeInnerFragment = fragment;
        }
    }

    /**
     * Navigate to show the details of the book in the home activity
     *
     * @param bookId - The id of the book that needs to show it's details
     */
    public void goToBookDetails(int bookId) {
        // The options button is hidden even if the lookup finds nothing.
        mOptionsButton.setVisibility(View.GONE);
        new TaskRunner().executeAsync(() -> {
            ServerResponse serverResponse = StoreServer.getInstance(this).getBook(bookId);
            if (serverResponse != null) {
                ArrayList<Result> bookList = serverResponse.getResults();
                if (bookList != null && bookList.size() > 0) {
                    ResultBook book = (ResultBook) bookList.get(0);
                    return book;
                }
            }
            return null;
        }, this::goToBookDetails);
    }

    /**
     * A null book returns with nothing shown. The page goes to the active tab's container; when
     * the profile tab is active nothing is added.
     */
    public void goToBookDetails(ResultBook book) {
        mOptionsButton.setVisibility(View.GONE);
        if (book == null) {
            return;
        }

        BookDetailsFragment bookDetails = new BookDetailsFragment();
        bookDetails.setBook(book);

        if (activeFragment instanceof CMSFragment) {
            switchCMSInnerFragment(bookDetails);
        } else if (activeFragment instanceof DiscoverFragment) {
            switchDiscoverInnerFragment(bookDetails);
        } else if (activeFragment instanceof LibraryFragment) {
            switchLibraryInnerFragment(bookDetails);
        }

    }

    /**
     * Navigate to BookListFragment with specific goal
     *
     * @param type  -> from BookListFragment type categories
     * @param query -> query to be executed by the server
     */
    public void goToBookList(String type, String query, String title) {
        mOptionsButton.setVisibility(View.VISIBLE);
        mBookListFragment.setBrowseValues(type, query, title);

        BookListFragment bookList = new BookListFragment();
        bookList.setBrowseValues(type, query, title);

        if (activeFragment instanceof CMSFragment) {
            switchCMSInnerFragment(bookList);
        } else if (activeFragment instanceof DiscoverFragment) {
            switchDiscoverInnerFragment(bookList);
        } else if (activeFragment instanceof LibraryFragment) {
            switchLibraryInnerFragment(bookList);
        }

        mType = type;
        mValue = query;
        mTitle = title;
    }

    /**
     * Takes the share fields from the fragment, so a prepared fragment keeps its own title, type
     * and query.
     */
    public void goToBookList(BookListFragment bookList) {
        mTitle = bookList.getTitle();
        mType = bookList.getType();
        mValue = bookList.getQuery();
        mOptionsButton.setVisibility(View.VISIBLE);
        if (activeFragment instanceof CMSFragment) {
            switchCMSInnerFragment(bookList);
        } else if (activeFragment instanceof DiscoverFragment) {
            switchDiscoverInnerFragment(bookList);
        } else if (activeFragment instanceof LibraryFragment) {
            switchLibraryInnerFragment(bookList);
        }
    }

    /**
     * Always pushes onto the library stack whatever tab is active; the page is dropped if the
     * library fragment is not added.
     */
    public void goToShelfPage(ResultShelf shelf) {
        mOptionsButton.setVisibility(View.VISIBLE);
        ShelfPageFragment shelfPageFragment = new ShelfPageFragment();
        shelfPageFragment.setShelf(shelf);

        switchLibraryInnerFragment(shelfPageFragment);
    }

    /**
     * Opens a web page in the active tab's container and hides the options button.
     */
    private void gotWebView(String url) {
        mOptionsButton.setVisibility(View.GONE);
        WebViewFragment webView = new WebViewFragment();
        webView.setUrl(url);

        if (activeFragment instanceof CMSFragment) {
            switchCMSInnerFragment(webView);
        } else if (activeFragment instanceof DiscoverFragment) {
            switchDiscoverInnerFragment(webView);
        } else if (activeFragment instanceof LibraryFragment) {
            switchLibraryInnerFragment(webView);
        }
    }

    /**
     * setSelectedItemId also runs the item listener, which calls switchFragment for the library
     * tab because activeFragment is only reassigned afterwards. For anonymous users with register
     * type 0 the listener opens AccountActivity instead.
     */
    public void goToShelves() {
        mOptionsButton.setVisibility(View.VISIBLE);
        mFragmentManager.beginTransaction().hide(activeFragment).show(mLibraryFragment).commit();
        mBottomNavigationView.setSelectedItemId(R.id.action_library);
        activeFragment = mLibraryFragment;
    }

    /**
     * Same pattern as goToShelves: the listener's switchFragment to home runs before
     * activeFragment is updated here.
     */
    public void goToMain() {
        mOptionsButton.setVisibility(View.VISIBLE);
        mFragmentManager.beginTransaction().hide(activeFragment).show(mCMSFragment).commit();
        mBottomNavigationView.setSelectedItemId(R.id.action_home);
        activeFragment = mCMSFragment;
    }

    /**
     * With a visible inner page, back pops one page from the active tab; with none, it returns to
     * home from any other tab, and only on home does it fall through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (activeInnerFragment != null && activeInnerFragment.isVisible()) {
            if (activeFragment instanceof DiscoverFragment && !discoverStack.isEmpty()) {
                // popBackStack is asynchronous, while the mirror stack is popped at once; the new
                // top becomes the active inner page, or null when the tab is back at its root.
                mDiscoverFragment.getChildFragmentManager().popBackStack();
                discoverStack.pop();
                if (!discoverStack.isEmpty()) {
                    activeInnerFragment = discoverStack.peek();
                } else {
                    activeInnerFragment = null;
                }
            } else if (activeFragment instanceof LibraryFragment && !libraryStack.isEmpty()) {
                mLibraryFragment.getChildFragmentManager().popBackStack();
                libraryStack.pop();
                if (!libraryStack.isEmpty()) {
                    activeInnerFragment = libraryStack.peek();
                } else {
                    activeInnerFragment = null;
                }
            } else if (activeFragment instanceof CMSFragment && !homeStack.isEmpty()) {
                mCMSFragment.getChildFragmentManager().popBackStack();
                homeStack.pop();
                if (!homeStack.isEmpty()) {
                    activeInnerFragment = homeStack.peek();
                } else {
                    activeInnerFragment = null;
                }
            }
        } else {
            if (!(activeFragment instanceof CMSFragment)) {
                // Selecting home runs the item listener, which performs the tab switch; returning
                // early skips the options-button update below.
                mBottomNavigationView.setSelectedItemId(R.id.action_home);
                mOptionsButton.setVisibility(View.VISIBLE);
                return;
            } else {
                super.onBackPressed();
            }

        }
        // The options button stays hidden only when the page that ends up active is a book details
        // layout.
        if (activeInnerFragment instanceof BookDetailsLayout) {
            mOptionsButton.setVisibility(View.GONE);
        } else {
            mOptionsButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Delivered on the main thread because it may show a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookClosedEvent bookClosedEvent) {
        checkReadingGoal();
    }

    /**
     * Sums the stored reading minutes and shows the goal dialog when the total meets the goal.
     */
    private void checkReadingGoal() {
        // Check if we achieved our reading goal or not
        int readingGoal = LoginSharedPreferences.getInstance(this).getReadingGoal();
        ResultReadingStats stats = LoginSharedPreferences.getInstance(this).getReadingStats();
        if (stats == null) {
            return;
        }

        // Check if the total reading time reaches the goal
        int totalReadingTime = 0;
        // The loop runs over the indices of chart_value_labels and adds the minute at each index,
        // e.g. minutes {10, 20, 35} with a goal of 60 give 65 and the dialog shows. With no stats
        // stored nothing happens.
        for (int i = stats.chart_value_labels.length - 1; i >= 0; i--) {
            totalReadingTime += stats.chart_value_minutes[i];
        }
        if (totalReadingTime >= readingGoal) {
            // Show dialog
            new GoalAchievedDialog().show(getSupportFragmentManager(), "goal_achieved");
        }

    }


    /**
     * Forced logout cannot be cancelled. The only button sends the server logout, clears local
     * login data and restarts this activity fresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ForceLogoutDialog forceLogoutDialog) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setMessage(getResources().getString(R.string.force_logout_message));
        builder.setPositiveButton(getResources().getString(R.string.logout), (dialog, which) -> {
            // Delete local token and log Out
            performLogout();
            LoginSharedPreferences.getInstance(this).logout(this);
            Intent intent = new Intent(this, MainActivity.class);
            // finish runs before the new MainActivity starts, so the old instance and its tab
            // state are not kept.
            finish();
            startActivity(intent);
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Fire-and-forget: the server result is not handled and the local logout proceeds immediately.
     */
    private void performLogout() {
        // Send server request that the token is not valid anymore
        new TaskRunner().executeAsync(() -> {
            return LoginServer.getInstance(this).logout();
        }, null);
    }

    @Override
    public void onStart() {
        // EventBus registration is paired with unregister in onStop, so these handlers only fire
        // while the activity is visible.
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Log Firebase event for a server error
     *
     * @param errorCode - The error code returned by the server
     */
    private void logServerErrorEvent(String errorCode) {
        // Log Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs a server error code together with the stored user id.
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(this).getUserId());
        bundle.putString("transaction_error_code", errorCode);
        mFirebaseAnalytics.logEvent("server_response_error", bundle);
    }



    /**
     * Records which endpoint failed to respond, e.g. the update-values source when
     * checkForForceUpdate receives null.
     */
    private void logNetworkIssueEvent(String apiUrl) {
        // Log Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(this).getUserId());
        bundle.putString("api", apiUrl);
        mFirebaseAnalytics.logEvent("network_issue", bundle);
    }

    @Override
    protected void doCrashlyticsLogs() {

    }

    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions this
        // check is skipped entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The app's own explanation dialog is shown before the system prompt, which is
                // requested only if the user allows.
                showPermissionDialog();
            }
        }
    }

    private void showTrackingPermissionDialog() {
        // Shown only once: the asked flag is stored before the dialog appears, so dismissing it
        // without choosing does not bring it back.
        if (LoginSharedPreferences.getInstance(this).isTrackingPermissionAsked()) {
            return;
        }

        LoginSharedPreferences.getInstance(this).setTrackingPermission(true); // Mark it as asked

        new AlertDialog.Builder(this)
                .setTitle("\u0627\u0644\u0639\u0631\u0648\u0636 \u0627\u0644\u0645\u062e\u0635\u0635\u0629 \u0648\u0627\u0644\u0631\u0633\u0627\u0626\u0644 \u0627\u0644\u062a\u0633\u0648\u064a\u0642\u064a\u0629")
                .setMessage("\u0644\u062a\u0642\u062f\u064a\u0645 \u0645\u062d\u062a\u0648\u0649 \u0648\u0625\u0639\u0644\u0627\u0646\u0627\u062a \u0625\u0633\u062a\u0646\u0627\u062f\u064b\u0627 \u0625\u0644\u0649 \u0625\u0647\u062a\u0645\u0627\u0645\u0627\u062a\u0643. \u0646\u062d\u0646 \u0628\u062d\u0627\u062c\u0629 \u0625\u0644\u0649 \u0625\u0630\u0646\u0643 \u0644\u062a\u062a\u0628\u0639 \u062a\u0641\u0627\u0639\u0644\u0643 \u0645\u0639 \u0627\u0644\u062a\u0637\u0628\u064a\u0642")
                .setPositiveButton("\u0633\u0645\u0627\u062d", (dialog, which) -> {
                    // Only the positive choice stores the terms flag; both choices then open the
                    // data-collection notice.
                    LoginSharedPreferences.getInstance(this).setTos(true);
                    dialog.dismiss();
                    showPrivacyPolicyDialog();
                })
                .setNegativeButton("\u0631\u0641\u0636", (dialog, which) -> {
                    dialog.dismiss();
                    showPrivacyPolicyDialog();
                })
                .show();
    }

    /**
     * Both buttons only close the dialog; neither choice is stored.
     */
    private void showPrivacyPolicyDialog() {
        new AlertDialog.Builder(this)
                .setTitle("\u0625\u0634\u0639\u0627\u0631 \u062c\u0645\u0639 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a")
                .setMessage("\u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u064a\u062c\u0645\u0639 \u0648\u064a\u0646\u0642\u0644 \u0648\u064a\u0632\u0627\u0645\u0646 \u0648\u064a\u062e\u0632\u0646 \u0627\u0644\u0645\u0639\u0644\u0648\u0645\u0627\u062a \u0627\u0644\u062a\u0627\u0644\u064a\u0629 \u0644\u062a\u0645\u0643\u064a\u0646 \u0627\u0644\u0648\u0638\u0627\u0626\u0641 \u0627\u0644\u0643\u0627\u0645\u0644\u0629 \u0644\u0644\u062e\u062f\u0645\u0629: \n\u0627\u0644\u0627\u0633\u0645 \u0648\u0627\u0644\u0628\u0631\u064a\u062f \u0627\u0644\u0625\u0644\u0643\u062a\u0631\u0648\u0646\u064a \u0648\u0631\u0642\u0645 \u0627\u0644\u0647\u0627\u062a\u0641 \n\u0647\u0630\u0647 \u0627\u0644\u0645\u0639\u0644\u0648\u0645\u0627\u062a \u0636\u0631\u0648\u0631\u064a\u0629 \u0644\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062e\u062f\u0645\u0629 \u0648\u0636\u0645\u0627\u0646 \u062a\u062c\u0631\u0628\u0629 \u0645\u0633\u062a\u062e\u062f\u0645 \u0645\u062e\u0635\u0635\u0629.")

                .setPositiveButton("\u0645\u0648\u0627\u0641\u0642", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setNegativeButton("\u0631\u0641\u0636", (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }



    /**
     * Stores the user's choice about promotional messages and sends it, together with the terms
     * flag, for the stored user.
     */
    private void showPermissionDialog() {
        LoginSharedPreferences pref = LoginSharedPreferences.getInstance(this);
        new AlertDialog.Builder(this)
                .setTitle("\u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a \u0627\u0644\u0645\u062e\u0635\u0635\u0629")
                .setMessage("\u0647\u0644 \u062a\u0631\u063a\u0628 \u0641\u064a \u062a\u0644\u0642\u0649 \u0627\u0644\u0639\u0631\u0648\u0636 \u0627\u0644\u062a\u0631\u0648\u064a\u062c\u064a\u0629 \u0627\u0644\u0645\u062e\u0635\u0635\u0629 \u0644\u0643 \u0648\u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a \u0627\u0644\u062a\u0633\u0648\u064a\u0642\u064a\u0629\u061f")

                .setPositiveButton("\u0633\u0645\u0627\u062d", (dialog, which) -> {

                    // The system permission request is made only on API 33 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestNotificationPermission();
                    }
                    pref.setAds(true);
                })
                .setNegativeButton("\u0631\u0641\u0636", (dialog, which) -> {
                    dialog.dismiss();
                    pref.setAds(false);
                })
                .setOnDismissListener(d -> {
        // The dismiss listener runs after either button and after a back press. The upsert needs
        // both a stored login and a user object, and it sends the current terms and ads flags with
        // the current time.
        if (pref.getUser() != null) {
            ResultUser resultUser = pref.getUser().user;
            new TaskRunner().executeAsync(() -> {
                if (resultUser != null) {
                    // Runs off the main thread; the empty callback means the result is ignored.
                    InsiderApi.upsertUser(resultUser.email, resultUser.mobile, pref.getTos(), pref.getAds(), System.currentTimeMillis());
                }
                return null;
            }, result -> {

            });
        }
                })
                .show();
    }

    private void requestNotificationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A notification permission result is accepted as is; the ads choice was already saved
        // when the dialog button was tapped.
        if (requestCode == NOTIFICATION_PERMISSION_CODE && grantResults.length > 0) {
            // The notification permission result needs no further handling
        }
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant goes straight to the capture, without the storage-mounted check done by
                // takeScreenshotIfPossible.
                takeScreenshot();
            } else {
                // A denial, or an empty result array from a cancelled prompt, passes null, so
                // sendEmail only shows its missing-file toast.
                sendEmail(null);
            }
        }
    }

}
