/*
 * Stores and reads the widget's four book slots in one private preferences file, with one image
 * key and one id key per slot. setBooks writes all slots through a single editor, and the per-slot
 * getters read them back. Ids come back as a boxed Integer, so a missing key can be told apart
 * from a stored 0. getInstance creates the object once and returns that same object on every later
 * call.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import co.ixtara.app.database.data.Book;

import java.util.List;

/**
 * The four book slots of the home-screen widget (prefs file "WIDGET"): per slot, the local cover
 * image path and the book id. An empty slot reads as null.
 */
public class WidgetSharedPreferences {

    private static final String WIDGET_SHARED_PREFERENCES_KEY = "WIDGET";

    private static final String BOOK_ONE_IMAGE = "bookOneImage";
    private static final String BOOK_TWO_IMAGE = "bookTwoImage";
    private static final String BOOK_THREE_IMAGE = "bookThreeImage";
    private static final String BOOK_FOUR_IMAGE = "bookFourImage";
    private static final String BOOK_ONE_ID = "bookOneId";
    private static final String BOOK_TWO_ID = "bookTwoId";
    private static final String BOOK_THREE_ID = "bookThreeId";
    private static final String BOOK_FOUR_ID = "bookFourId";

    /**
     * Row i holds the image key and the id key of slot i; setBooks walks the rows in order, so the
     * book at index 0 goes to slot one.
     */
    private static final String[][] SLOTS = {{BOOK_ONE_IMAGE, BOOK_ONE_ID}, {BOOK_TWO_IMAGE, BOOK_TWO_ID},
            {BOOK_THREE_IMAGE, BOOK_THREE_ID}, {BOOK_FOUR_IMAGE, BOOK_FOUR_ID}};

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static WidgetSharedPreferences sInstance;

    private final SharedPreferences mSharedPreferences;

    private WidgetSharedPreferences(Context context) {
        // Holding the application context rather than the caller's keeps a short-lived activity
        // from being retained by the static instance.
        mSharedPreferences = context.getApplicationContext()
                .getSharedPreferences(WIDGET_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public static WidgetSharedPreferences getInstance(Context context) {
        if (sInstance == null) {
            // Later calls ignore their context argument and return this first instance.
            sInstance = new WidgetSharedPreferences(context);
        }
        return sInstance;
    }

    public String getBookOneImage() {
        return mSharedPreferences.getString(BOOK_ONE_IMAGE, null);
    }

    public String getBookTwoImage() {
        return mSharedPreferences.getString(BOOK_TWO_IMAGE, null);
    }

    public String getBookThreeImage() {
        return mSharedPreferences.getString(BOOK_THREE_IMAGE, null);
    }

    public String getBookFourImage() {
        return mSharedPreferences.getString(BOOK_FOUR_IMAGE, null);
    }

    public Integer getBookOneId() {
        return getId(BOOK_ONE_ID);
    }

    public Integer getBookTwoId() {
        return getId(BOOK_TWO_ID);
    }

    public Integer getBookThreeId() {
        return getId(BOOK_THREE_ID);
    }

    public Integer getBookFourId() {
        return getId(BOOK_FOUR_ID);
    }

    /**
     * Puts the first four books, in order, into the slots (cover path and book id); slots beyond
     * the list are emptied.
     */
    public void setBooks(List<Book> books) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (int i = 0; i < SLOTS.length; i++) {
            // Example: a list of two books fills slots one and two and removes both keys of slots
            // three and four, whose getters then return null. books must not be null, because its
            // size is read on every pass.
            if (i < books.size()) {
                editor.putString(SLOTS[i][0], books.get(i).getCoverPath()).putInt(SLOTS[i][1], books.get(i).getBookId());
            } else {
                editor.remove(SLOTS[i][0]).remove(SLOTS[i][1]);
            }
        }
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // getters see the new books right away.
        editor.apply();
    }

    private Integer getId(String key) {
        // contains is checked first because getInt needs a default; without that check an empty
        // slot would read as 0 instead of null.
        return mSharedPreferences.contains(key) ? mSharedPreferences.getInt(key, 0) : null;
    }
}
