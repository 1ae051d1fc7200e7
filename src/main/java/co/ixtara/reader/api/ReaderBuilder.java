/*
 * Collects options for opening one book through chained setters. build() packs them as extras into
 * an intent for ReaderActivity, starts that activity, and attaches the shared mini player bar for
 * audio books to the calling activity. The bar uses process-wide singletons (MiniPlayerHolder and
 * MiniPlayerView.instance), so each build replaces the view and callback attached by an earlier
 * one. Closing the bar reports the position to the ReaderListener, stops the ReadingStatsTracker,
 * and hands the stored reading session to the StatsSessionListener.
 */
package co.ixtara.reader.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;

import sessions.SessionDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import reading.MiniPlayerCallback;
import reading.MiniPlayerView;
import reading.MiniPlayerHolder;
import reading.ReaderSettings;
import reading.ReadingStatsTracker;

public class ReaderBuilder {
    /**
     * Values for the "saveState" extra. The field defaults to 0, which is SAVE_STATE_NOT_SAVED.
     */
    public static final int SAVE_STATE_NOT_SAVED = 0;
    public static final int SAVE_STATE_SAVED = 1;
    public static final int SAVE_STATE_DISABLED = 2;
    private final int bookID;
    private List<NotesAndMarks> notesAndMarks;
    private int saveState;
    private boolean miniPlayerEnabled = true;
    /**
     * Stays -1 until setMiniPlayerMargin is called, and is passed unchanged to
     * MiniPlayerView.setMargin.
     */
    private int miniPlayerMargin = -1;
    private boolean downloadEnabled;
    private String title;
    private int fileId;
    private String cover;
    private ReaderStyle style;
    private int position;
    private float percentageView;
    private ReaderListener readerListener;
    private StatsSessionListener readingStatsListener;
    /**
     * Must be an Activity that is not finishing for the mini player to appear; any other context
     * only starts the reader.
     */
    private final Context context;

    public ReaderBuilder(Context context, int bookID) {
        this.context = context;
        this.bookID = bookID;
    }



    /**
     * Runs after the reader activity has started. It detaches any previous bar, reuses or creates
     * the single MiniPlayerView, inflates a fresh layout into it, pins it to the bottom of the
     * activity's content view, and installs the callback that reopens the reader or ends the
     * session.
     */
    private void initMiniPlayer(Intent intent) {
        if (!miniPlayerEnabled)
            return;
        BookInfo bookInfo = BookStorage.getBookInfo(context,bookID);
        // Only mp3 books or books with audio sync get a bar. A book whose info cannot be read
        // falls back to an epub without sync and is skipped.
        if(!bookInfo.getFileType().equals(BookInfo.BOOK_TYPE_MP3) && !bookInfo.hasAudioSync())
            return;
        MiniPlayerHolder mHolder = MiniPlayerHolder.getInstance();
        // The old bar is detached before the context check, so it is never left inside a previous
        // activity's layout, even when this call returns early.
        if (mHolder.miniPlayer != null) {
            MiniPlayerView miniPlayerView = mHolder.miniPlayer;
            if (miniPlayerView.view.getParent() != null)
                ((ViewGroup) miniPlayerView.view.getParent()).removeView(miniPlayerView.view);
        }
        // The bar is added to the calling activity's content; a builder made with another context
        // (a service opening a fresh download) has no screen to show it on, nor has an activity that
        // is finishing (ReaderLauncherActivity). The bar of the book played before is let go then,
        // so that the player service shows no bar of another book.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            mHolder.miniPlayer = null;
            return;
        }
        // Local copies of the fields; the callback created below captures this local context.
        Context context = this.context;
        String cover = this.cover;
        String title = this.title;
        int margin = this.miniPlayerMargin;

        // Remove and detach the existing MiniPlayerView
        if (mHolder.miniPlayer != null) {
            MiniPlayerView miniPlayerView = mHolder.miniPlayer;
            if (miniPlayerView.view.getParent() != null) {
                ((ViewGroup) miniPlayerView.view.getParent()).removeView(miniPlayerView.view);
            }
        }


        // Initialize new MiniPlayerView
        if (MiniPlayerView.instance == null) {
            MiniPlayerView.instance = new MiniPlayerView();
        }
        MiniPlayerView miniPlayerView = MiniPlayerView.instance;
        miniPlayerView.context = context;
        miniPlayerView.cover = cover;
        miniPlayerView.title = title;
        miniPlayerView.typeface = ReaderSettings.getInstance(context).typeface;
        // Inflated with no parent, so the layout parameters come only from the FrameLayout params
        // built below.
        miniPlayerView.view = LayoutInflater.from(context).inflate(R.layout.mini_player_layout, null);
        miniPlayerView.audioSyncService = ReaderManager.getInstance().getAudioSyncService();
        miniPlayerView.setMargin(margin);

        mHolder.miniPlayer = miniPlayerView;

// Add the new MiniPlayerView to the activity
        Activity activity = (Activity) miniPlayerView.context;
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        // MATCH_PARENT width, WRAP_CONTENT height and BOTTOM gravity keep the bar along the bottom
        // edge of android.R.id.content. Its bottom margin comes from the view's bottomMargin
        // field.
        ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );
        layoutParams.setMargins(0, 0, 0, miniPlayerView.bottomMargin);
        // Remove the view from any existing parent
        if (miniPlayerView.view.getParent() != null) {
            ViewGroup parent = (ViewGroup) miniPlayerView.view.getParent();
            if (parent != null) {
                parent.removeView(miniPlayerView.view);
            }
        }
        rootView.addView(miniPlayerView.view, layoutParams);

// Set the callback for the new MiniPlayerView
        MiniPlayerCallback callback = new MiniPlayerCallback() {
            @Override
            public void onClick() {
                context.startActivity(intent);
            }

            @Override
            public void onClose(int position) {
                // Runs in this order on close: notify the listener with the bar's position, stop
                // stats tracking, then deliver the saved session.
                if (readerListener != null) {
                    readerListener.onReaderClosed(position);
                }
                ReadingStatsTracker.getInstance(context).stop();
                sendSessionToApp();
            }
        };
        mHolder.miniPlayer.callback = callback;

    }

    /**
     * Loads one stored session. It is deleted by uuid only after a stats listener has received it;
     * with no listener, or on a JSONException, the session stays in the database.
     */
    private void sendSessionToApp() {
        try {
            ReadingSession session = SessionDatabase.getInstance(context).loadSession();
            if(session == null)
                return;
            if (readingStatsListener != null) {
                readingStatsListener.onReadingSessionEnd(session);
                SessionDatabase helper = SessionDatabase.getInstance(context);
                String uuid = session.getUuid();
                SQLiteDatabase db = helper.getWritableDatabase();
                if (db != null)
                    db.delete("reading_sessions", "uuid = ?", new String[]{uuid});
            }
        } catch (JSONException e) {
            Log.e("ReaderBuilder", "sendSessionToApp: ", e);
        }
    }


    /**
     * Starts the reader first, then sets up the mini player. The mini player check reads the
     * book's stored info, so a book not yet on disk gets no bar.
     */
    public void build() {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("bookId", bookID);
        // The list given to setNotesAndMarks must be an ArrayList or null; any other List type
        // makes this cast throw.
        intent.putExtra("notesAndMarks", (ArrayList<NotesAndMarks>) notesAndMarks);
        intent.putExtra("saveState", saveState);
        intent.putExtra("downloadEnabled", downloadEnabled);
        intent.putExtra("title", title);
        intent.putExtra("fileId", fileId);
        intent.putExtra("cover", cover);
        intent.putExtra("style", style);
        intent.putExtra("position", position);
        intent.putExtra("percentageView", percentageView);
        // ReaderListener extends Parcelable, which lets it ride in the intent.
        intent.putExtra("readerListener", readerListener);
        intent.putExtra("statsListener", readingStatsListener);
        // Sets the target by package and class name, overriding the component set by the
        // constructor above with the same activity.
        intent.setClassName(context.getPackageName(), "co.ixtara.reader.ReaderActivity");
        // Required when the context is not an Activity, such as an Application or a service,
        // because Android rejects starting an activity from such a context without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

        initMiniPlayer(intent);


    }

    /**
     * With the bar disabled, initMiniPlayer returns before detaching anything, so a bar from an
     * earlier build stays where it was.
     */
    public ReaderBuilder disableMiniPlayer() {
        this.miniPlayerEnabled = false;
        return this;
    }

    public ReaderBuilder setCover(String cover) {
        this.cover = cover;
        return this;
    }

    public ReaderBuilder setDownloadEnabled(boolean downloadEnabled) {
        this.downloadEnabled = downloadEnabled;
        return this;
    }

    public ReaderBuilder setFileId(int fileId) {
        this.fileId = fileId;
        return this;
    }

    public ReaderBuilder setMiniPlayerMargin(int miniPlayerMargin) {
        this.miniPlayerMargin = miniPlayerMargin;
        return this;
    }

    public ReaderBuilder setNotesAndMarks(List<NotesAndMarks> notesAndMarks) {
        this.notesAndMarks = notesAndMarks;
        return this;
    }

    public ReaderBuilder setPercentageView(float percentageView) {
        this.percentageView = percentageView;
        return this;
    }

    public ReaderBuilder setPosition(int position) {
        this.position = position;
        return this;
    }

    public ReaderBuilder setReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
        return this;
    }

    public ReaderBuilder setReaderStyle(ReaderStyle style) {
        this.style = style;
        return this;
    }

    public ReaderBuilder setReadingStatsListener(StatsSessionListener readingStatsListener) {
        this.readingStatsListener = readingStatsListener;
        return this;
    }

    public ReaderBuilder setSaveState(int saveState) {
        this.saveState = saveState;
        return this;
    }

    public ReaderBuilder setTitle(String title) {
        this.title = title;
        return this;
    }
}
