/*
 * Chooses between two screens from the start intent. The search screen shows SearchResultsFragment
 * for a book path and a query. The reader screen looks up the book's file and key, then builds one
 * fragment in fragmentContainer by info.type: PdfReaderFragment for PDF, PlayerFragment for MP3
 * and EpubReaderFragment for any other type. On both screens the key is set on BookArchive before
 * a fragment is created. readerFragment and playerFragment are shared state: for an audio book
 * they are the same object, while over a text book openPlayer sets playerFragment, and hidePlayer,
 * onBackPressed and onKeyDown compare the two to tell these cases apart.
 */
package co.ixtara.reader;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.book.BookArchive;
import app.pdf.EpubReaderFragment;
import app.pdf.PdfReaderFragment;
import app.pdf.PlayerFragment;
import app.pdf.SearchResultsFragment;
import app.reader.controls.ReaderControlsController;

import co.ixtara.reader.api.BookInfo;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderStyle;
import co.ixtara.reader.api.StatsSessionListener;

import java.util.ArrayList;

import reading.ReaderSettings;
import reading.StatusBarUtils;
import sessions.SessionDatabase;

/**
 * Hosts one book in the reader (R.layout.activity_reader: toolbar, fragmentContainer and the
 * player overlay miniplayer). ReaderBuilder starts it with the book id and the reader settings;
 * the book's file and key come from the reader's storage, and the book's type picks the EPUB, PDF
 * or audio fragment. Started with "type" 1 it is the in-book search screen instead, which returns
 * the chosen hit's offset as the int extra "search_result_selected".
 */
public class ReaderActivity extends AppCompatActivity {

    public static final int MODE_READER = 0;
    public static final int MODE_SEARCH = 1;

    /**
     * What the activity started last shows, MODE_READER or MODE_SEARCH.
     */
    public static int mode = MODE_READER;

    /**
     * Created only on the reader screen, so it stays null for search; hidePlayer checks it before
     * reading controlsVisible.
     */
    private ReaderControlsController controller;
    private ReaderListener readerListener;
    private StatsSessionListener statsListener;
    /**
     * The fragment placed in fragmentContainer; it stays null on the search screen and when the
     * book could not be loaded.
     */
    private Fragment readerFragment;
    /**
     * Set when an audio book opens (then it is the same object as readerFragment) or by openPlayer
     * over a text book; null otherwise.
     */
    private PlayerFragment playerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The reader fragments take the book in their constructors and fields, so the fragment
        // manager cannot rebuild them; a recreated activity opens the book again instead.
        super.onCreate(null);
        // The toolbar is set up before the branch, so the search screen and the reader screen both
        // have the action bar.
        setContentView(R.layout.activity_reader);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if (intent.getIntExtra("type", MODE_READER) == MODE_SEARCH) {
            // mode is written on each start, so a search started earlier does not leave a later
            // reader start marked as search.
            mode = MODE_SEARCH;
            showSearch(intent);
            return;
        }
        mode = MODE_READER;
        openBook(intent, toolbar);
    }

    private void showSearch(Intent intent) {
        // The "password" extra serves both as the archive key and as the fragment's bookName.
        String key = intent.getStringExtra("password");
        BookArchive.setKey(key);
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.bookPath = intent.getStringExtra("book_path");
        fragment.bookName = key;
        fragment.initialQuery = intent.getStringExtra("query");
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    @SuppressWarnings("unchecked")
    private void openBook(Intent intent, View controlsView) {
        int bookId = intent.getIntExtra("bookId", 0);
        // A missing "bookId" extra makes this look up book id 0.
        String path = StatusBarUtils.getBookPath(this, bookId);
        IxtaraFileInfo info = BookArchive.getBookInfo(path);
        // A null result from getBookInfo ends the activity with a toast before any key lookup or
        // fragment is built.
        if (info == null) {
            Toast.makeText(this, R.string.unable_to_load_book, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String key = readKey(bookId);
        // Set globally on BookArchive before the fragment opens the file; a null key from readKey
        // is passed on as it is.
        BookArchive.setKey(key);

        readerListener = intent.getParcelableExtra("readerListener");
        statsListener = intent.getParcelableExtra("statsListener");
        ArrayList<NotesAndMarks> marks = (ArrayList<NotesAndMarks>) intent.getSerializableExtra("notesAndMarks");
        // An absent list becomes an empty one, so every fragment and the player get a list.
        if (marks == null) {
            marks = new ArrayList<>();
        }
        int saveState = intent.getIntExtra("saveState", 0);
        boolean downloadEnabled = intent.getBooleanExtra("downloadEnabled", false);
        String title = intent.getStringExtra("title");
        setTitle(title);
        String cover = intent.getStringExtra("cover");
        int position = intent.getIntExtra("position", 0);
        // Defaults to 1.0 and becomes textScale for an EPUB book or playbackSpeed for an audio
        // book.
        float percentageView = intent.getFloatExtra("percentageView", 1.0f);
        ReaderStyle style = (ReaderStyle) intent.getSerializableExtra("style");

        ReaderSettings settings = ReaderSettings.getInstance(this);
        if (settings.keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The toolbar serves as the controls view; the controller is created before the type
        // branch, so every book type gets one.
        controller = new ReaderControlsController(this, controlsView);

        if (BookInfo.BOOK_TYPE_PDF.equals(info.type)) {
            PdfReaderFragment fragment = new PdfReaderFragment(path, key);
            fragment.listener = readerListener;
            fragment.currentPage = position;
            fragment.marks = marks;
            fragment.controller = controller;
            fragment.attachToController();
            readerFragment = fragment;
        } else if (BookInfo.BOOK_TYPE_MP3.equals(info.type)) {
            // For an audio book the player fills the screen, so the action bar is hidden.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            playerFragment = createPlayer(path, key, bookId, title, cover, position, marks, percentageView, saveState, downloadEnabled);
            readerFragment = playerFragment;
        } else {
            EpubReaderFragment fragment = new EpubReaderFragment(path, key, bookId);
            fragment.readerListener = readerListener;
            fragment.statsListener = statsListener;
            fragment.bookId = title;
            fragment.coverPath = cover;
            fragment.readingPosition = position;
            fragment.marks = marks;
            applyStyle(fragment, style);
            fragment.saveState = saveState;
            fragment.audioSyncEnabled = downloadEnabled;
            fragment.textScale = percentageView;
            fragment.autoHideController = controller;
            fragment.attachToController();
            readerFragment = fragment;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, readerFragment).commit();
        // For an audio book readerFragment is the player itself; only PDF and EPUB schedule their
        // controls to hide, 3000 ms after opening.
        if (readerFragment != playerFragment) {
            controller.handler.postDelayed(controller.hideControlsTask, 3000L);
        }
    }

    /**
     * Style values are ordinals of ReaderColors and Font; an unknown one falls back to the first.
     */
    private static void applyStyle(EpubReaderFragment fragment, ReaderStyle style) {
        // Without a style the EPUB opens light, in the default font and justified, and keeps the
        // fragment's own size and spacing.
        if (style == null) {
            fragment.colorScheme = ReaderColors.LIGHT;
            fragment.font = Font.DEFAULT;
            fragment.justified = true;
            return;
        }
        ReaderColors[] colors = ReaderColors.values();
        Font[] fonts = Font.values();
        fragment.colorScheme = style.getReaderColor() >= 0 && style.getReaderColor() < colors.length
                ? colors[style.getReaderColor()] : ReaderColors.LIGHT;
        // Example: with the two fonts in Font, a value of 1 picks AREF_RUQAA, while 2 or -1 falls
        // back to DEFAULT.
        fragment.font = style.getFont() >= 0 && style.getFont() < fonts.length ? fonts[style.getFont()] : Font.DEFAULT;
        // A size of 0 or less keeps the fragment's default size.
        if (style.getTextSize() > 0) {
            fragment.defaultFontSize = style.getTextSize();
        }
        // Spacing must lie between 0 and 2, the index range of Font.getLineSpaceMultiplier; other
        // values keep the default.
        if (style.getLineSpacing() >= 0 && style.getLineSpacing() <= 2) {
            fragment.defaultLineSpacing = style.getLineSpacing();
        }
        // Only the value 1 turns justification on; any other value turns it off.
        fragment.justified = style.isJustified() == 1;
    }

    /**
     * The book's key as SaveBookManager stored it in reader.db, or null when there is none.
     */
    private String readKey(int bookId) {
        SQLiteDatabase db = SessionDatabase.getInstance(this).getReadableDatabase();
        // try-with-resources closes the cursor on every return; the book id is bound as a string
        // argument, and only the first matching row is read.
        try (Cursor cursor = db.rawQuery("SELECT `key` FROM book_key WHERE book_id = ?", new String[]{String.valueOf(bookId)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private PlayerFragment createPlayer(String path, String key, int bookNumber, String title, String cover, int position,
                                        ArrayList marks, float scale, int saveState, boolean downloadable) {
        // PlayerFragment's fields are used as they stand: the path goes into bookId, the key into
        // bookSource and the book number into chapter.
        PlayerFragment player = new PlayerFragment();
        player.bookId = path;
        player.bookSource = key;
        player.chapter = bookNumber;
        player.title = title;
        // A missing cover becomes an empty string.
        player.coverUrl = cover == null ? "" : cover;
        player.listener = readerListener;
        player.statsListener = statsListener;
        player.position = position;
        player.notesAndMarks = marks;
        player.playbackSpeed = scale;
        player.shelfState = saveState;
        player.downloadable = downloadable;
        // The seek step comes from the reader settings' skipTime.
        player.seekDuration = ReaderSettings.getInstance(this).skipTime;
        return player;
    }

    /**
     * Shows the full audio player over the book being read, for the same book. bookType is the
     * book's number and bookId its title, as EpubReaderFragment names them.
     */
    public void openPlayer(String path, String key, int bookType, String bookId, String cover, int pos, ArrayList marks,
                           float scale, int saveState, boolean downloadable) {
        // One player at a time: a second call, or a call for an audio book whose player is already
        // the reader, does nothing.
        if (playerFragment != null) {
            return;
        }
        playerFragment = createPlayer(path, key, bookType, bookId, cover, pos, marks, scale, saveState, downloadable);
        // The miniplayer overlay is made visible before the player is placed in it.
        View overlay = findViewById(R.id.miniplayer);
        overlay.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.miniplayer, playerFragment).commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Closes the player opened over the book; the audio goes on playing in the service.
     */
    public void hidePlayer() {
        // An audio book's player is the main fragment and is never removed here; only a player
        // opened over a text book is.
        if (playerFragment == null || playerFragment == readerFragment) {
            return;
        }
        getSupportFragmentManager().beginTransaction().remove(playerFragment).commit();
        // Cleared so that openPlayer can show a player again and the back and volume keys return
        // to their reader behaviour.
        playerFragment = null;
        findViewById(R.id.miniplayer).setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        // The action bar comes back only while the reader controls are shown, so it stays hidden
        // if they were hidden.
        if (actionBar != null && controller != null && controller.controlsVisible) {
            actionBar.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a player opened over a text book; the next back leaves the activity.
        if (playerFragment != null && playerFragment != readerFragment) {
            hidePlayer();
            return;
        }
        super.onBackPressed();
    }

    /**
     * With the volume keys setting on, volume up turns to the next page and volume down to the
     * previous one in the EPUB reader.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies only while no player is open; with a player open the keys keep their usual
        // volume meaning.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && readerFragment instanceof EpubReaderFragment && playerFragment == null
                && ReaderSettings.getInstance(this).volumeUsed) {
            EpubReaderFragment epub = (EpubReaderFragment) readerFragment;
            // The pager must exist and be enabled; otherwise the key falls through to the system
            // and changes the volume.
            if (epub.pager != null && epub.pager.isEnabled()) {
                int step = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
                // Example: on item 4, volume up asks for item 5 and volume down for item 3;
                // ViewPager keeps a request past either end within its range.
                epub.pager.setCurrentItem(epub.pager.getCurrentItem() + step);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
