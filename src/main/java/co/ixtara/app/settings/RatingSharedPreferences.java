/*
 * Tracks book opens and the first-launch time in a separate "RATING" preferences file. The rate
 * dialog is due once it is still enabled, at least 3 books have been opened and 5 days have passed
 * since first launch. The constructor loads only the enabled flag. The open count and the launch
 * date are read from storage only by incrementOpenBooks and setRateDialogLaunch, so those must run
 * in the process before getShowRateDialog can see stored values.
 */
package co.ixtara.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class RatingSharedPreferences {

    private static final String RATING_SHARED_PREFERENCES_KEY = "RATING";

    private static final String DATE_FIRST_LAUNCH = "dateFirstLaunch";

    private static final String SHOW_DIALOG = "appRateShowDialog";
    private static final String OPEN_BOOK_COUNT = "openBooksCount";

    private static final int OPENS_UNTIL_PROMPT = 3;
    /**
     * 1000*60*60*24*5 = 432,000,000, which fits in an int.
     */
    private static final int DAYS_UNTIL_PROMPT_IN_MILLS = 1000 * 60 * 60 * 24 * 5;   // 5 days

    private boolean mShowRateDialog;

    private final SharedPreferences mSharedPreferences;
    private int mOpenBooksCount;

    private long mRateDateFirstLaunch;

    private static RatingSharedPreferences mRatingSharedPreferences = null;

    public static RatingSharedPreferences getInstance(Context _context) {
        if (mRatingSharedPreferences == null) {
            mRatingSharedPreferences = new RatingSharedPreferences(_context);
        }
        return mRatingSharedPreferences;
    }

    private RatingSharedPreferences(Context _context) {
        mSharedPreferences = _context.getSharedPreferences(RATING_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        mShowRateDialog = mSharedPreferences.getBoolean(SHOW_DIALOG, true);
    }

    public void setRateDialogLaunch() {
        mRateDateFirstLaunch = mSharedPreferences.getLong(DATE_FIRST_LAUNCH, 0);
        // if it's the first launch
        if (mRateDateFirstLaunch == 0) {
            // Zero means no date is stored yet, so the current time is saved once and kept from
            // then on.
            mRateDateFirstLaunch = System.currentTimeMillis();
            mSharedPreferences.edit().putLong(DATE_FIRST_LAUNCH, mRateDateFirstLaunch).apply();
        }
    }

    public void incrementOpenBooks() {
        mOpenBooksCount = mSharedPreferences.getInt(OPEN_BOOK_COUNT, 0);
        mOpenBooksCount++;
        mSharedPreferences.edit().putInt(OPEN_BOOK_COUNT, mOpenBooksCount).apply();
    }

    public boolean getShowRateDialog() {
        // Example: with 3 opens and a first launch 6 days ago, both tests pass and it returns
        // true; with 2 opens it returns false.
        if (mShowRateDialog && mOpenBooksCount >= OPENS_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= mRateDateFirstLaunch + DAYS_UNTIL_PROMPT_IN_MILLS) {
                return true;
            }
        }
        return false;
    }

    public void setShowRateDialog(boolean showRateDialog) {
        this.mShowRateDialog = showRateDialog;
        mSharedPreferences.edit().putBoolean(SHOW_DIALOG, showRateDialog).apply();
    }

    /**
     * Only the open count restarts. setRateDialogLaunch keeps an existing non-zero date, so the 5
     * days are still measured from the original first launch.
     */
    public void resetAppRateDialog() {
        mOpenBooksCount = 0;
        mSharedPreferences.edit().putInt(OPEN_BOOK_COUNT, 0).apply();
        setRateDialogLaunch();
    }

}
