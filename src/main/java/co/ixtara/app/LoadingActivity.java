/*
 * Startup screen that settles the user's login and any incoming link before handing off to the
 * next screen. onCreate reads the link path and sets up notifications. It then either finishes at
 * once for a user who is already logged in, or starts a looping logo animation while doWork
 * migrates legacy credentials and database rows or registers a fresh installation. The login work,
 * the Branch session listener and the back key set two flags, mLoadingFinished and
 * mLinkDataFinished, and finishAndOpenNext opens the next screen only when both are true.
 * mActivityClosed, set when state is saved or the screen finishes, makes late animation and
 * network callbacks return without touching the UI.
 */
package co.ixtara.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.database.data.NotesAndMarks;
import co.ixtara.app.database.legacy.LegacyDatabaseManager;
import co.ixtara.app.database.legacy.cursors.LegacyBookCursor;
import co.ixtara.app.database.legacy.cursors.LegacyNoteAndMarkCursor;
import co.ixtara.app.database.legacy.data.LegacyBook;
import co.ixtara.app.helpers.SubscriptionPlansHelper;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.helpers.TopOffLoadHelper;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.books.ResultUserBook;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.RatingSharedPreferences;
import co.ixtara.app.settings.SettingsManager;
import co.ixtara.app.settings.legacy.LegacyLoginPrefs;
import co.ixtara.app.util.LinkDataHelper;
import co.ixtara.app.util.Util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {
    private static final String TAG = "LoadingActivity";
    TextView label;
    TaskRunner mTaskRunner = new TaskRunner();
    /**
     * Set once the login state is settled: already logged in, migration succeeded, registration
     * answered, or back pressed. The animation checks it on each loop, and finishAndOpenNext
     * requires it.
     */
    boolean mLoadingFinished = false;
    /**
     * Set by a parsed link path, the Branch listener or the back key, and cleared each time a
     * Branch session is requested.
     */
    private boolean mLinkDataFinished = false;
    /**
     * Passed to LinkDataHelper when the next screen opens; they stay null unless parseLinkData
     * found a path with at least two segments.
     */
    private String mLinkType, mLinkId, mLinkTitle;

    /**
     * Adds the launching intent, or "null", to the Crashlytics log under this activity's tag.
     */
    @Override
    protected void doCrashlyticsLogs() {
        FirebaseCrashlytics.getInstance().log("E/" + TAG + (getIntent() == null ? "null" : getIntent().toString()));
    }

    /**
     * True after onSaveInstanceState or finishAndOpenNext; async callbacks check it first and bail
     * out, and onResume clears it to restart pending work.
     */
    private boolean mActivityClosed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Runs before the login check, so its own finishAndOpenNext call opens nothing yet because
        // mLoadingFinished is still false; it only records the link and marks link data as ready.
        parseLinkData();


        View logo = findViewById(R.id.banner);
        label = findViewById(R.id.message_label);
        mActivityClosed = false;
        LoginSharedPreferences loginSharedPreferences = LoginSharedPreferences.getInstance(this);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        OneSignal.initWithContext(this);
        OneSignal.setAppId(getResources().getString(R.string.one_signal_app_id));

        OneSignal.setNotificationOpenedHandler(new NotificationHandler(getApplicationContext()));
        OneSignal.unsubscribeWhenNotificationsAreDisabled(true);


        // A stored token and user mean there is no login work to do, so the animation is skipped
        // and the next screen opens as soon as link data is also ready.
        if (loginSharedPreferences.getInstallationToken() != null && loginSharedPreferences.getUser() != null) {
            setResult(RESULT_OK);
            mLoadingFinished = true;
            finishAndOpenNext();
        } else {
            doAnimation(logo);
            mLoadingFinished = false;
            doWork();
        }

        // These run on every launch, whichever branch was taken above.
        SubscriptionPlansHelper.getInstance(getApplicationContext()).loadSubscriptionPlans();
        TopOffLoadHelper.getInstance(getApplicationContext()).loadTopOff();

        // File filtering goes to the task runner with null as the callback, so nothing waits on
        // it.
        mTaskRunner.executeAsync(() -> {
            Util.filterIxtaraFiles(getApplicationContext());
            return null;
        }, null);
        loginSharedPreferences.incrementOpeningTimes();
    }

    private void parseLinkData() {
        Intent intent = getIntent();
        String link_id = "";
        String link_type = null;
        String link_title = null;
        if (intent != null && intent.getData() != null) {
            Uri intentData = intent.getData();

            String linkPath = intentData.getPath();

            if (linkPath != null) {
                // Any non-null path marks link data ready, even one with too few segments to be
                // stored.
                mLinkDataFinished = true;
                // The leading slash yields an empty first element: "/book/123/Title" splits into
                // ["", "book", "123", "Title"], so the type is at index 1, the id at 2 and the
                // title at 3, while "/book" alone gives type "book" with an empty id and title.
                String[] parts = linkPath.split("/");
                if (parts.length >= 2) {
                    link_type = parts[1];
                    if (parts.length >= 3) {
                        link_id = parts[2];
                        if (link_id.equals("series")) {
                            link_id = parseSeriesId(intentData);
                        }
                        if (parts.length >= 4) {
                            link_title = parts[3];
                        }
                    }

                    mLinkType = link_type;
                    mLinkId = link_id;
                    // The title is stored as an empty string rather than null.
                    mLinkTitle = link_title == null ? "" : link_title;
                    finishAndOpenNext();
                }
            }
        }
    }

    private String parseSeriesId(Uri data) {
        String[] parts = data.toString().split("/");
        // Splits the whole URI string rather than the path, so the scheme, the empty segment
        // after "//" and the host come first: "https://host/x/series/ID" has the id at index 5. A
        // URI with fewer than six segments gives an empty id.
        return parts.length > 5 ? parts[5] : "";
    }

    /**
     * Chooses the login path from stored state: current prefs win, then a legacy access token
     * leads to migration, and otherwise a fresh registration. It is also the entry point for
     * retries from the migration dialog and from onResume.
     */
    private void doWork() {
        LoginSharedPreferences loginPrefs = LoginSharedPreferences.getInstance(this);
        LegacyLoginPrefs mLegacyLoginPrefs = LegacyLoginPrefs.getInstance(this);
        if (loginPrefs.getInstallationToken() != null && loginPrefs.getUser() != null) {
            mLoadingFinished = true;
        } else if (mLegacyLoginPrefs.getUserAccessToken() != null) {
            migrate(loginPrefs, mLegacyLoginPrefs);
        } else {
            freshInstall();
        }
    }

    private void migrate(LoginSharedPreferences loginSharedPreferences, LegacyLoginPrefs mLegacyLoginPrefs) {
        // first we check that the old user's login is still valid
        // otherwise, we get a new installation token and use the credentials to log in
        // if that fails, we register an anonymous account and log in with that

        loginSharedPreferences.setInstallationToken(mLegacyLoginPrefs.getInstallationToken());
        // The three attempts run in order inside one background task, and each returns true as
        // soon as a user is stored; any exception counts as failure, so the retry dialog below is
        // offered.
        mTaskRunner.executeAsync(() -> {
            try {
                // first check to see if the old user credentials are valid.
                ServerResponse response = LoginServer.getInstance(LoadingActivity.this).updateUser(mLegacyLoginPrefs.getUserAccessToken(), 1);
                // Status code 0 with a ResultLoginUser as the first result means the legacy token
                // still identifies a user.
                if (response != null && response.getStatus().getCode() == 0 && response.getResults().size() >= 1 && response.getResults().get(0) instanceof ResultLoginUser) {
                    loginSharedPreferences.setUser((ResultLoginUser) response.getResults().get(0));
                    loginSharedPreferences.setInstallationToken(mLegacyLoginPrefs.getInstallationToken());
                    doDbMigration(true);
                    resetRatingAndTutorial();
                    return true;
                }

                // get a new installation token
                response = LoginServer.getInstance(this).authenticateApp();
                if (response == null) {
                    return false;
                }
                // The new app token comes from the raw JSON field access_token and is stored
                // before the login call that follows.
                loginSharedPreferences.setInstallationToken(response.legacyJson.optString("access_token"));

                response = LoginServer.getInstance(LoadingActivity.this).login(mLegacyLoginPrefs.getUserEmail(), mLegacyLoginPrefs.getUserPassword(), 1);
                if (response != null && response.getResults().size() >= 1 && response.getResults().get(0) instanceof ResultLoginUser) {
                    loginSharedPreferences.setUser((ResultLoginUser) response.getResults().get(0));
                    doDbMigration(true);
                    resetRatingAndTutorial();
                    return true;
                }

                // Random UUID credentials are saved to prefs before registering, so they stay
                // stored even if the calls below fail.
                String anonymousEmail = UUID.randomUUID().toString() + "@anonymous.example";
                String anonymousPassword = UUID.randomUUID().toString();
                loginSharedPreferences.setAnonymousEmail(anonymousEmail);
                loginSharedPreferences.setAnonymousPassword(anonymousPassword);
                response = LoginServer.getInstance(LoadingActivity.this).registerAnonymous(anonymousEmail, anonymousPassword);
                if (response != null && response.getStatus().getCode() == 500) {
                    response = LoginServer.getInstance(LoadingActivity.this).login(anonymousEmail, anonymousPassword, 1);
                    if (response != null && response.getResults().size() >= 1 && response.getResults().get(0) instanceof ResultLoginUser) {
                        loginSharedPreferences.setUser((ResultLoginUser) response.getResults().get(0));
                        doDbMigration(true);
                        resetRatingAndTutorial();
                        return true;
                    }
                }

                return false;
            } catch (Exception e) {
                return false;
            }
        }, result -> {
            // Skips any UI once the screen is closed or its state was saved; in that case onResume
            // re-runs doWork if loading had not finished.
            if (mActivityClosed) return;
            if (!result) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoadingActivity.this, R.style.AlertDialogCustom);
                alertDialog.setTitle(R.string.error_migration_title);
                alertDialog.setMessage(R.string.error_migration_message);
                alertDialog.setNegativeButton(R.string.new_settings, (dialog, which) -> {
                    // Clearing the token keeps a later doWork from treating the new-style login as
                    // complete, and freshInstall also clears the legacy tokens so migration is not
                    // chosen again.
                    loginSharedPreferences.setInstallationToken(null);
                    freshInstall();
                });
                alertDialog.setPositiveButton(R.string.try_again, (dialog, which) -> {
                    // Retries the whole choice; with the legacy access token still present and no
                    // user stored, doWork goes back to migrate.
                    doWork();
                });
                alertDialog.show();
            } else {
                Toast.makeText(this, R.string.process_success, Toast.LENGTH_SHORT).show();
                // we migrated correctly. We get rid of the old data.
                mLegacyLoginPrefs.setInstallationToken(null);
                mLegacyLoginPrefs.setUserAccessToken(null);

                // The animation loop sees this on its next pass and plays the exit.
                mLoadingFinished = true;
            }
        });
    }

    /**
     * Called after each successful migration path; it turns off the rating dialog and calls
     * tutorialShown.
     */
    private void resetRatingAndTutorial() {
        RatingSharedPreferences.getInstance(this).setShowRateDialog(false);
        SettingsManager.getInstance(this).tutorialShown();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the screen closed so that callbacks arriving after the state is saved do no UI
        // work; onResume undoes this.
        mActivityClosed = true;
    }

    /**
     * Runs on the migration background task. It reads every legacy book and fetches the user's
     * books from the server, optionally asking the server to restore books found only locally. It
     * then writes a merged Book, plus its notes, for each server book that matches a local one by
     * book id.
     */
    private void doDbMigration(boolean tryRestore) {
        LegacyDatabaseManager legacyDatabaseManager = LegacyDatabaseManager.getInstance(this);
        DatabaseManager dbManager = DatabaseManager.getInstance(this);
        List<LegacyBook> localBooks;
        {
            LegacyBookCursor cursor = legacyDatabaseManager.getBooks(null);
            localBooks = new LinkedList<>();
            // The do/while after moveToFirst reads every row, and an empty or null cursor leaves
            // the list empty.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        localBooks.add(cursor.getBook());
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        {
            ServerResponse userBooksResponse = BooksServer.getInstance(this).getUserBooks();
            // An empty server list is accepted, in which case every local book counts as missing
            // below.
            if (userBooksResponse != null && userBooksResponse.getStatus().getCode() == 0
                    && (userBooksResponse.getResults().isEmpty() || userBooksResponse.getResults().get(0) instanceof ResultUserBook)) {

                boolean triggerRestore = false;
                if (tryRestore) {
                    triggerRestore = restoreMissingBooks(userBooksResponse.getResults(), localBooks);
                }
                // If any book was restored, the method runs again with tryRestore false and merges
                // against a freshly fetched server list, so the recursion stops after one extra
                // level; this pass then continues with its own list.
                if (triggerRestore) {
                    doDbMigration(false);
                }

                for (Result bookResult : userBooksResponse.getResults()) {
                    ResultUserBook userBook = (ResultUserBook) bookResult;
                    for (LegacyBook localBook : localBooks) {
                        // Matching is on the shared book id; the legacy row id and the server
                        // record id then serve as the old and new keys for notes. Only the first
                        // local match is merged.
                        if (localBook.getBookId() == userBook.bookId) {
                            Book mergedBook = new Book(localBook, userBook, userBook.coverThumbUrl);
                            dbManager.addBook(mergedBook);
                            migrateNotesAndMarks(dbManager, legacyDatabaseManager, localBook.getId(), userBook.id);
                            break;
                        }
                    }
                }

            }
        }
    }


    /**
     * Copies every legacy note and bookmark of one local book, re-keyed to the server book id.
     */
    private void migrateNotesAndMarks(DatabaseManager newDbManager, LegacyDatabaseManager legacyDbManager, int localBookId, int bookId) {
        LegacyNoteAndMarkCursor cursor = legacyDbManager.getNotesAndBookmarksList(localBookId);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    NotesAndMarks nm = new NotesAndMarks(bookId, cursor.getNoteAndMark());
                    newDbManager.addNoteAndBookmark(nm);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Calls restoreBook for each local book whose book id is absent from the server list and
     * reports whether any was. For example, local ids 7 and 9 against a server list holding only 7
     * restore 9 and return true; duplicate local entries are each restored.
     */
    private boolean restoreMissingBooks(ArrayList<Result> apiBooks, List<LegacyBook> localBooks) {
        boolean missingBooks = false;
        for (LegacyBook localBook : localBooks) {
            boolean found = false;
            for (Result apiBook : apiBooks) {
                ResultUserBook resultUserBook = (ResultUserBook) apiBook;
                if (localBook.getBookId() == resultUserBook.bookId) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                BooksServer.getInstance(LoadingActivity.this).restoreBook(localBook.getBookId());
                missingBooks = true;
            }
        }
        return missingBooks;
    }


    /**
     * Clears the legacy tokens so doWork does not route to migration afterwards, then registers
     * the app. Loading counts as finished whether or not registration succeeded, and only success
     * shows a toast.
     */
    private void freshInstall() {
        LegacyLoginPrefs loginPrefs = LegacyLoginPrefs.getInstance(this);
        loginPrefs.setInstallationToken(null);
        loginPrefs.setUserAccessToken(null);

        LoginHelper.getInstance(this).registerApp(result -> {
            if (mActivityClosed) return;
            if (result) {
                Toast.makeText(this, R.string.process_success, Toast.LENGTH_SHORT).show();
            }
            mLoadingFinished = true;
        });
    }

    /**
     * Loops until login settles. Each pass waits 1500 ms and shrinks the logo to 0.9 over 200 ms,
     * then either plays the exit or pulses to 1.1 for 100 ms and back to 1.0 for 200 ms before
     * starting again, so a pass lasts about 2 seconds.
     */
    private void doAnimation(final View logo) {
        logo.animate()
                .setInterpolator(new DecelerateInterpolator())
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(200)
                .setStartDelay(1500)
                .withEndAction(() -> {
                    if (mActivityClosed) return;
                    if (mLoadingFinished) {
                        label.animate().alpha(0).setDuration(200).setStartDelay(0);
                        // The exit zooms the logo to 40 times its size while fading it over 200 ms
                        // after a 50 ms delay, then reports success and tries to open the next
                        // screen, which still waits for link data.
                        logo.animate()
                                .setInterpolator(new AccelerateInterpolator(1.5f))
                                .alpha(0.0f)
                                .scaleX(40.0f)
                                .scaleY(40.0f)
                                .setDuration(200)
                                .setStartDelay(50)
                                .withEndAction(() -> {
                                    if (mActivityClosed) return;
                                    setResult(RESULT_OK);
                                    finishAndOpenNext();
                                });
                    } else {
                        logo.animate()
                                .setInterpolator(new AccelerateInterpolator())
                                .scaleX(1.1f)
                                .scaleY(1.1f)
                                .setDuration(100)
                                .setStartDelay(0)
                                .withEndAction(() -> {
                                    logo.animate()
                                            .setInterpolator(new DecelerateInterpolator())
                                            .scaleX(1.0f)
                                            .scaleY(1.0f)
                                            .setDuration(200)
                                            .setStartDelay(0)
                                            .withEndAction(() -> {
                                                if (mActivityClosed) return;
                                                doAnimation(logo);
                                            }).start();
                                }).start();
                    }


                });
    }

    /**
     * Invoked when a Branch session init or re-init answers; it marks link data ready whether or
     * not an error occurred and tries to open the next screen.
     */
    private final Branch.BranchReferralInitListener branchReferralInitListener = (referringParams, error) -> {
        mLinkDataFinished = true;
        if (error == null) {
            JSONObject referringParams1 = new JSONObject();
        }
        finishAndOpenNext();
    };

    @Override
    public void onStart() {
        super.onStart();
        // Initialize the Branch session
        Branch.sessionBuilder(this)
                .withCallback(branchReferralInitListener)
                .withData(getIntent() != null ? getIntent().getData() : null)
                .init();
        // Cleared after the session is requested; the listener sets it again when invoked.
        mLinkDataFinished = false;
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        // The branch_force_new_session extra is set before reInit so that Branch treats this
        // intent as a new session.
        i.putExtra("branch_force_new_session", true);
        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).reInit();
        mLinkDataFinished = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // save intent data
        setIntent(intent);
        // force a new Branch session
        intent.putExtra("branch_force_new_session", true);
        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).reInit();
        mLinkDataFinished = false;
        // Applies only after onSaveInstanceState marked the screen closed and while it is not
        // finishing: pending callbacks returned early, so the animation and login work restart
        // unless loading already finished.
        if (mActivityClosed && !isFinishing()) {
            mActivityClosed = false;
            if (!mLoadingFinished) {
                doAnimation(findViewById(R.id.banner));
                doWork();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back skips all waiting: both flags are forced so finishAndOpenNext goes ahead, and the
        // result reported is RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        mLoadingFinished = true;
        mLinkDataFinished = true;
        finishAndOpenNext();
    }

    /**
     * Opens the next screen only once both the login state and the link data are settled. It is
     * called from several callbacks, and whichever finishes last triggers it; a callback after
     * that (Branch answers both its init and its re-init) finds the activity finishing. Setting
     * mActivityClosed afterwards makes pending animation and network callbacks return early.
     */
    private void finishAndOpenNext() {
        if (mLoadingFinished && mLinkDataFinished && !isFinishing()) {
            LinkDataHelper.handleLinkData(this, mLinkType, mLinkId, mLinkTitle);
            finish();
            mActivityClosed = true;
        }
    }
}
