/*
 * Opens a book in the reader and acts on the reader's callbacks, storing style, position, notes
 * and marks in the local database and sending save, download and reading-session requests to the
 * server. openBook must run first: it sets the shared book and database helper, loads the book's
 * notes and marks on a background task, and builds the reader with this object as both reader
 * listener and stats listener. The context, database helper and current book are static, so all
 * instances share them and each constructor call replaces the context for all. Callbacks that use
 * the book return early once it is null.
 */
package co.ixtara.app.fragments.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import co.ixtara.app.InnerActivity;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.database.DatabaseAsyncCalls;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.cursors.NoteAndMarkCursor;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.database.data.NotesAndMarks;
import co.ixtara.app.dialogfragment.SaveBookDialogFragment;
import co.ixtara.app.events.BookClosedEvent;
import co.ixtara.app.events.BooksUpdatedEvent;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.BookAvailabilityHelper;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.books.ResultOfflineBookDownload;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.services.DownloadRequest;
import co.ixtara.app.services.DownloadService;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.Util;
import co.ixtara.reader.api.BookStorage;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderStyle;
import co.ixtara.reader.api.ReadingSession;
import co.ixtara.reader.api.StatsSessionListener;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ReaderOpener implements ReaderListener , StatsSessionListener {

    /**
     * Set in openBook together with mBook, so the mBook null checks in the callbacks also cover
     * it.
     */
    private static DatabaseAsyncCalls mDb;
    /**
     * Static and reassigned by each constructor; the save dialog casts it to AppCompatActivity.
     */
    private static Context context;
    private ReaderBuilder readerBuilder;
    /**
     * The book currently open; cleared when the reader closes on a saved book, after a successful
     * save, or when the user declines saving a local file.
     */
    private static Book mBook;

    public ReaderOpener ( Context mContext ) {
        context = mContext;
    }

    public void openBook( Book book) {
        mBook = book;
        mDb = DatabaseAsyncCalls.getInstance(context);

        ArrayList<NotesAndMarks> notesAndMarksList = new ArrayList< >();

        TaskRunner taskRunner = new TaskRunner();

        // The query runs in the first lambda; the second receives the cursor, converts its rows
        // and builds the reader.
        taskRunner.executeAsync(() -> {
    // Load notes and marks
                    return DatabaseManager.getInstance(context).getNotesAndBookmarksList(book.getBookId());
                } ,
                ( cursor ) -> {
                    // The count check guards the do-while, which would otherwise read a row from
                    // an empty cursor; each row is read through NoteAndMarkCursor and null entries
                    // are dropped.
                    cursor.moveToFirst();
                    notesAndMarksList.clear();
                    if ( cursor.getCount() > 0 ) do {
                        NoteAndMarkCursor dataCursor;
                        dataCursor = (NoteAndMarkCursor) cursor;
                        NotesAndMarks mData = dataCursor.getNoteAndMark();
                        if ( mData != null )
                            notesAndMarksList.add(mData);
                    } while ( cursor.moveToNext() );
                    cursor.close();

                    // Converts to the reader API type with the same offsets, type, text and color;
                    // the deleted flag becomes 1 or 0.
                    List<co.ixtara.reader.api.NotesAndMarks> notesAndMarks = new ArrayList< >();
                    for ( int i = 0; i < notesAndMarksList.size(); i++ ) {
                        notesAndMarks.add(new co.ixtara.reader.api.NotesAndMarks(
                                notesAndMarksList.get(i).getFromOffset() ,
                                notesAndMarksList.get(i).getToOffset() ,
                                notesAndMarksList.get(i).getType() ,
                                notesAndMarksList.get(i).getDisplayText() ,
                                notesAndMarksList.get(i).getColor() ,
                                notesAndMarksList.get(i).isDeleted() ? 1 : 0
                        ));
                    }

                    // build is called only after style, title, cover, position, access percentage,
                    // listeners, file id, notes and marks, save state and download flag are all
                    // set.
                    readerBuilder = new ReaderBuilder(context , mBook.getBookId());
                    readerBuilder.setReaderStyle(new ReaderStyle(mBook.getFontSize() ,
                            mBook.getStyle() ,
                            mBook.isJustefide() ? 1 : 0 ,
                            mBook.getLineSpacing() ,
                            mBook.getFontType()))
                            .setTitle(book.getTitle())
                            .setCover(mBook.getCoverPath())
                            .setPosition(mBook.getPosition())
                            .setPercentageView((float) BookAvailabilityHelper.getsInstance(context).getBookAccess(mBook))
                            .setReaderListener(this)
                            .setReadingStatsListener(this);
                    readerBuilder.setFileId(mBook.getFileId());
                    readerBuilder.setNotesAndMarks(notesAndMarks);
                    readerBuilder.setSaveState(getSaveState()).setDownloadEnabled(getDownloadState());

                    readerBuilder.build();
                }
        );
    }

    /**
     * Download is offered to every signed-in user and never to an anonymous one.
     */
    private boolean getDownloadState() {
        if ( LoginSharedPreferences.getInstance(context).isAnonymous() )
            return false;
        return true;

    }

    /**
     * Returns 2 for an anonymous user, 1 when the book is already in the local database and 0
     * otherwise; the reader receives it through setSaveState.
     */
    private int getSaveState() {
        if ( LoginSharedPreferences.getInstance(context).isAnonymous() ) { // anonymous
            return 2;
        } else {
            if ( DatabaseManager.getInstance(context).isBookExist(mBook.getBookId()) ) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Stores every style field; the cached book is updated only for color style and font, so its
     * text size, justification and line spacing keep the values it was opened with.
     */
    @Override
    public void onStyleChanged( ReaderStyle style ) {
        if ( mBook == null )
            return;
        mDb.updateBookTextSize(mBook.getBookId() , style.getTextSize());
        mBook.setStyle(style.getReaderColor());
        mDb.updateBookStyle(mBook.getBookId() , style.getReaderColor());
        mBook.setFontType(style.getFont());
        mDb.updateBookFontFace(mBook.getBookId() , style.getFont());
        mDb.updateBookJustification(mBook.getBookId() , style.isJustified() == 1 ? true : false);
        mDb.updateBookLineSpacing(mBook.getBookId() , style.getLineSpacing());

    }

    /**
     * Updates both the database and the cached book, so a later save or close starts from this
     * position.
     */
    @Override
    public void onPositionChanged( int progress ) {
        if ( mBook == null )
            return;
        mDb.updateBookPosition(mBook.getBookId() , progress);
        mBook.setPosition(progress);
    }

    /**
     * Each item is marked as not sent before conversion, then the whole list is merged into the
     * book's stored notes and marks with bounds 0 and 10000000; an empty list instead runs
     * smartDeleteNoteAndBookmark with the same bounds.
     */
    @Override
    public void onSyncNotesAndMarks( List< co.ixtara.reader.api.NotesAndMarks > notesAndMarks ) {
        if ( mBook == null )
            return;
        if ( !notesAndMarks.isEmpty() ) {

            for ( co.ixtara.reader.api.NotesAndMarks markData : notesAndMarks ) {
                markData.setSentToServer(false);
            }
            List<NotesAndMarks> mNotesAndMarks = new ArrayList< >();
            for ( int i = 0; i < notesAndMarks.size(); i++ ) {
                mNotesAndMarks.add(new NotesAndMarks(mBook.getBookId() ,
                        notesAndMarks.get(i).getFromOffset() ,
                        notesAndMarks.get(i).getToOffset() ,
                        notesAndMarks.get(i).getType() ,
                        notesAndMarks.get(i).getDisplayText() ,
                        notesAndMarks.get(i).getColor() ,
                        notesAndMarks.get(i).isDeleted() ? 1 : 0));
            }
            mDb.mergeBookNotesAndMarks(mBook.getBookId() , 0 , 10000000 , mNotesAndMarks);

        } else {
            mDb.smartDeleteNoteAndBookmark(mBook.getBookId() , 0 , 10000000);
        }

    }

    /**
     * The passed time is not used; the stored value is the device clock divided by 1000, so whole
     * seconds with the remainder dropped.
     */
    @Override
    public void onUpdateLastOpened( long currentTime ) {
        if ( mBook != null )
            mDb.updateBookLastOpened(mBook.getBookId() , System.currentTimeMillis() / 1000);

    }

    /**
     * With selected text the shared text holds the selection, the title and a book page address
     * built from id and title, under a localized chooser title; without it, only the title and an
     * address with the id. FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is
     * not an activity.
     */
    @Override
    public void onShareBook( String selectedText ) {
        if ( mBook == null )
            return;
        if ( !selectedText.isEmpty() ) {
            String bookUrl = "http://bookstore.example/book/" + mBook.getBookId() + "/" + mBook.getTitle();
            String infoText = selectedText + "\n" + mBook.getTitle() + "\n" + bookUrl;
            Intent emailIntent3 = new Intent(android.content.Intent.ACTION_SEND);

            emailIntent3.setType("text/plain");
            emailIntent3.putExtra(android.content.Intent.EXTRA_SUBJECT , "");
            emailIntent3.putExtra(Intent.EXTRA_TEXT , infoText);
            context.startActivity(Intent.createChooser(emailIntent3 , context.getResources().getString(R.string.share_using)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else { // no selected text share book
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT , mBook.getTitle() + "\n" +
                    "http://bookstore.example/book/" + mBook.getBookId() + "/");
            sharingIntent.setType("text/plain");

            Intent shareIntent = Intent.createChooser(sharingIntent , null);
            context.startActivity(shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Opens the store screen for the book, passing its id under book_id.
     */
    @Override
    public void onBookDetailsCLicked() {
        if ( mBook == null ){
            return;
        }
        Intent intent = new Intent(context , NativeStoreActivity.class);

        intent.putExtra("book_id" , mBook.getBookId());
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The book is copied to a final local so the background task keeps its reference even if mBook
     * is cleared meanwhile, for example by onReaderClosed. The task adds the book locally, stores
     * the position and asks the server to save it; the result only posts a library refresh,
     * whatever the response, as long as context is set.
     */
    @Override
    public void onSaveBookClicked( int position ) {
        if ( mBook == null ){
            return;
        }
        TaskRunner taskRunner = new TaskRunner();
        final Book book = mBook;

        taskRunner.executeAsync(() -> {
                    DatabaseManager.getInstance(context).addBook(book);
                    mDb.updateBookPosition(book.getBookId() , position);
                    book.setPosition(position);
                    return LoginServer.getInstance(context).saveBook(book.getBookId());
                } ,
                ( response ) -> {
                    if ( context == null )
                        return;
                    EventBus.getDefault().post(new BooksUpdatedEvent());
                }
        );

    }

    /**
     * A book not yet in the local database is saved first and downloaded only when that save
     * reports status 500; a book already saved is downloaded at once.
     */
    @Override
    public void onDownloadBook() {
        if (mBook == null){
            return;
        }
        if ( !DatabaseManager.getInstance(context).isBookExist(mBook.getBookId()) ) {
            saveBookThenDownload();
        } else {
            callDownloadBookAPI();
        }
    }

    private void saveBookThenDownload() {
        TaskRunner taskRunner = new TaskRunner();

        taskRunner.executeAsync(() -> {
                    DatabaseManager.getInstance(context).addBook(mBook);
                    return LoginServer.getInstance(context).saveBook(mBook.getBookId());
                } ,
                ( response ) -> {
                    // A null response does nothing; any other status than 500 is logged to
                    // analytics and no download starts.
                    if ( response != null && response.getStatus().getCode() == 500 ) {
                        callDownloadBookAPI();
                        EventBus.getDefault().post(new BooksUpdatedEvent());
                    } else if ( response != null ) {
                        logServerErrorEvent(String.valueOf(response.getStatus().getCode()));
                    }
                }
        );

    }

    /**
     * A saved book keeps its position, except mp3 and sync types, which only clear the book. An
     * unsaved book goes to the save dialog instead, and mBook stays set so the dialog's actions
     * can use it.
     */
    @Override
    public void onReaderClosed( int position ) {
        if (mBook == null)
            return;
        if ( DatabaseManager.getInstance(context).isBookExist(mBook.getBookId()) ) { // If Book exist in library save progress only
            // If Book is mP3
            if ( mBook.getBookFileType().equals("mp3") ||
                    mBook.getBookFileType().equals("sync") ) {
                mBook = null;
                return;
            }
            mDb.updateBookPosition(mBook.getBookId() , position);
            mBook.setPosition(position);
            mBook = null;
        } else {
            openSaveDialog(position);
        }

    }

    @Override
    public void onSampleEnded() {
        if ( mBook == null )
            return;
        // With no subscription on offer, the end of the sample offers to buy the book instead.
        Intent subscriptionIntent = LoginSharedPreferences.getInstance(context).isSubscriptionOn()
                ? InnerActivity.getSubscriptionIntent(context , mBook.getFileId() , mBook.getBookId())
                : InnerActivity.getEndSampleIntent(context , mBook);
        // The subscription or end-of-sample screen opens in a new task, like the other launches
        // here.
        subscriptionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(subscriptionIntent);
    }

    /**
     * Confirming saves the book with the closing position; declining deletes the stored file and
     * clears mBook only when the book is local. The context must be an AppCompatActivity, or the
     * cast fails.
     */
    private void openSaveDialog( int progress ) {
        SaveBookDialogFragment dialogFragment = new SaveBookDialogFragment();
        dialogFragment.setBook(mBook);
        dialogFragment.setOnPositiveButtonClicked(() -> {
            saveBook(progress);
        });
        dialogFragment.setOnNegativeButtonClicked(() -> {
            if (mBook.isLocal(context)){
                removeFileFromStorage();
                mBook = null;
            }
        });

        AppCompatActivity activity = ( AppCompatActivity ) context;
        // The state is checked before posting and again inside the posted runnable, since the
        // activity can start finishing between the two.
        if ( activity.isFinishing() == true || activity.isDestroyed() == true ) {
            // The activity is not in a valid state
            return;
        }

        activity.runOnUiThread(() -> {
            if ( activity.isFinishing() == true || activity.isDestroyed() == true ) {
                // The activity is not in a valid state
                return;
            }
            dialogFragment.show(activity.getSupportFragmentManager() , "save");
        });
    }

    private void removeFileFromStorage(){
        BookStorage.deleteBook(context, mBook.getBookId());
    }

    /**
     * Works only through the static book, context and database helper. It adds the book, stores
     * the position and asks the server to save it; status 500 shows a success toast, clears mBook
     * and posts a library refresh, other statuses are logged, and a null response does nothing.
     */
    private static void saveBook(int progress) {
        TaskRunner taskRunner = new TaskRunner();

        taskRunner.executeAsync(() -> {
                    DatabaseManager.getInstance(context).addBook(mBook);
                    mDb.updateBookPosition(mBook.getBookId() , progress);
                    mBook.setPosition(progress);
                    return LoginServer.getInstance(context).saveBook(mBook.getBookId());
                } ,
                ( response ) -> {
                    if ( response != null && response.getStatus().getCode() == 500 ) {
                        Util.showToast(context , context.getResources().getString(R.string.process_success));
                        mBook = null;
                        EventBus.getDefault().post(new BooksUpdatedEvent());
                    } else if ( response != null ) {
                        logServerErrorEvent(String.valueOf(response.getStatus().getCode()));
                    }
                }
        );
    }

    /**
     * Logs a server_response_error analytics event with the user id and the status code as text.
     */
    private static void logServerErrorEvent( String error ) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("user_id" , LoginSharedPreferences.getInstance(context).getUserId());
        params.putString("transaction_error_code" , error);
        firebaseAnalytics.logEvent("server_response_error" , params);
    }

    /**
     * An instance rebuilt from a parcel carries no state of its own; it relies on the static
     * context and book already set in the process.
     */
    public static final Parcelable.Creator< ReaderOpener > CREATOR
            = new Parcelable.Creator< ReaderOpener >() {
        public ReaderOpener createFromParcel( Parcel in ) {
            return new ReaderOpener(in);
        }

        public ReaderOpener[] newArray( int size ) {
            return new ReaderOpener[size];
        }
    };

    /**
     * Reads nothing, matching writeToParcel, which writes nothing.
     */
    private ReaderOpener( Parcel in ) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest , int flags ) {

    }

    /**
     * The session goes to the server, and the reading summary the server then gives is kept for
     * the statistics screen. The book's close is posted then, so the reading goal is checked
     * against a summary that holds this session.
     */
    @Override
    public void onReadingSessionEnd( ReadingSession session ) {
        if ( context == null )
            return;
        // The application context is captured so the background work does not keep the activity
        // context.
        Context appContext = context.getApplicationContext();
        new TaskRunner().executeAsync(() -> {
                    BooksServer server = BooksServer.getInstance(appContext);
                    server.recordReadingSessions(new ReadingSession[]{session});
                    return server.getReadingSummary();
                } ,
                ( response ) -> {
                    if ( response != null && !response.getResults().isEmpty()
                            && response.getResults().get(0) instanceof ResultReadingStats )
                        LoginSharedPreferences.getInstance(appContext).setReadingStats(( ResultReadingStats ) response.getResults().get(0));
                    // Posted even when the summary is missing or of another type, so listeners
                    // then see the previously stored stats.
                    EventBus.getDefault().post(new BookClosedEvent());
                }
        );
    }

    /**
     * Shows the waiting dialog, asks the server for an offline download address for the current
     * book, and hides the dialog first in the result so it closes on every outcome. A null
     * response or empty results show an error toast; otherwise the first result is read as a
     * ResultOfflineBookDownload whose URL starts the download.
     */
    public void callDownloadBookAPI() {
        IxtaraWaitingDialog.show(context);
        TaskRunner taskRunner = new TaskRunner();

        taskRunner.executeAsync(() -> {
                    return BooksServer.getInstance(context).offlineBookDownload(mBook.getBookId());
                } ,
                ( response ) -> {
                    IxtaraWaitingDialog.hide();
                    if ( response == null ) {
                        Util.showToast(context , context.getResources().getString(R.string.error));
                    } else if ( response.getResults().isEmpty() ) {
                        Util.showToast(context , context.getResources().getString(R.string.error));
                    } else {
                        makeAvailableOffline(((ResultOfflineBookDownload) response.getResults().get(0)).getUrl());
                    }
                }
        );
    }

    /**
     * Hands the book and the URL to DownloadService and tells the user the download is in
     * progress.
     */
    private void makeAvailableOffline( String responseBody ) {
        DownloadRequest request = new DownloadRequest(mBook);
        request.setBodyUrl(responseBody);
        DownloadService.startDownload(context , request);
        Util.showToast(context , context.getString(R.string.download_progress));
    }
}
