/*
 * Decides how much of a book the user may read by combining the subscriptions in the store
 * balance, the local book file and the user's book list. The singleton keeps the context from its
 * first creation. The static subscription array is reloaded from StoreSettingsManager on every
 * getsInstance call, so the isBookAvailable checks use the balance as of the latest call.
 * userBooks stays null until the background load started by loadBooks returns a non-null list.
 */
package co.ixtara.app.helpers;

import android.content.Context;

import co.ixtara.app.database.data.Book;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultBookSubscription;
import co.ixtara.app.server.data.subscription.ResultSubscription;
import co.ixtara.app.settings.StoreSettingsManager;
import co.ixtara.app.util.UserBooksUtil;
import co.ixtara.reader.api.BookInfo;
import co.ixtara.reader.api.BookStorage;

import java.util.List;

public class BookAvailabilityHelper {

    private static final String TAG = BookAvailabilityHelper.class.getName();

    private static ResultSubscription[] mUserSubscriptions;
    private static BookAvailabilityHelper sInstance;

    private final Context mContext;
    private List<Book> userBooks;

    private BookAvailabilityHelper(Context context) {
        this.mContext = context;
    }

    public static BookAvailabilityHelper getsInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BookAvailabilityHelper(context);
        }
        mUserSubscriptions = StoreSettingsManager.getInstance(context).getBalance().subscriptions;
        return sInstance;
    }

    /**
     * Returns 0.15 for a null book. It returns 1 for a book covered by a subscription, a free
     * book, a type other than epub or sync, or a file that is not a sample. Only an epub or sync
     * sample reaches the computed value.
     */
    public double getBookAccess(Book book) {
        if (book == null) {
            return 0.15;
        }
        if (isBookAvailable(book)) {
            return 1.0;
        }
        if (book.price == 0) {
            return 1;
        }
        BookInfo bookInfo = BookStorage.getBookInfo(mContext, book.getBookId());
        boolean isSample = false;
        if (bookInfo != null)
            isSample = bookInfo.isSample();
        if (book.getBookFileType().equals("epub") || book.getBookFileType().equals("sync")) {
            if (!isSample) {
                return 1;
            } else {

                double sampleLength = 0.15;
                double bookAccess = book.getAccess();
                double bookLength = bookInfo.getLength();

                // bookLength cancels out, so the result is bookAccess / 0.15. For length 200 and
                // access 0.03: 200 / 0.15 = 1333.33, times 0.03 = 40, divided by 200 = 0.2.
                double sampleAccess = bookLength / sampleLength * bookAccess / bookLength;
                // An access of zero makes the ratio zero, and that case yields 1.
                if (sampleAccess == 0.0)
                    return 1;


                return sampleAccess;
            }
        } else {
            return 1;
        }
    }

    /**
     * The first entry with a matching id decides the result, and it counts as owned only when its
     * access is exactly 1.
     */
    public boolean isBookOwned(int bookId) {
        if (userBooks == null)
            return false;
        for (int i = 0; i < userBooks.size(); i++)
            if (userBooks.get(i).getBookId() == bookId)
                return userBooks.get(i).getAccess() == 1;
        return false;
    }

    /**
     * True as soon as any subscription id of the book equals any id in mUserSubscriptions.
     * getsInstance must have filled that array first.
     */
    public boolean isBookAvailable(ResultBook book) {
        if (book == null) {
            return false;
        }
        if (book.subscriptions == null) {
            return false;
        }
        for (ResultBookSubscription bookSubscription :
                book.subscriptions) {
            for (ResultSubscription userSubscription :
                    mUserSubscriptions) {
                if (bookSubscription.getId() == userSubscription.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same matching as the ResultBook overload, but the book itself is expected to be non-null.
     */
    public boolean isBookAvailable(Book book) {
        if (book.getSubscriptions() == null) {
            return false;
        }
        for (ResultBookSubscription bookSubscription :
                book.getSubscriptions()) {
            for (ResultSubscription userSubscription :
                    mUserSubscriptions) {
                if (bookSubscription.getId() == userSubscription.getId()) {
                    return true;
                }
            }
        }
        return false;

    }

    public void loadBooks() {
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(() -> UserBooksUtil.getBooksAndUpdateDb(mContext, false), books -> {
            if (books == null)
                return;
            this.userBooks = books;
        });
    }

    /**
     * A book counts as temporarily free when at least one of its subscriptions has an expiry date
     * greater than zero.
     */
    public boolean isBookTemporaryFree(ResultBookSubscription[] subs) {
        if (subs == null)
            return false;
        for (ResultBookSubscription sub :
                subs) {
            if (sub.getExpiry_date() > 0) {
                return true;
            }
        }
        return false;
    }

}
