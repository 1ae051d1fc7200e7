/*
 * Drives the reader end to end under Robolectric against the stub server. A user signs up from the
 * library tab, a "__test" hook on the server puts book 101 into that user's library, and the book
 * is tapped; followToReader then launches each started activity and runs started services until
 * ReaderActivity shows a first page. Tests turn pages through the EpubReaderFragment's ViewPager2,
 * send touches at points worked out from the page's text Layout, and read results straight from
 * ReaderPageFragment fields: the text, its spans and the note holder. Several tests close the
 * reader, start a fresh process and reopen the book to show that position, style and marks are
 * kept. LegacyCanvas lets pages with RGB_565 pictures draw under legacy graphics.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNativeCanvas;

import app.pdf.EpubReaderFragment;
import app.pdf.ImageViewerFragment;
import app.pdf.MarkSpan;
import app.pdf.ReaderPageFragment;
import app.reader.paging.PageParams;
import app.reader.paging.PageResult;
import app.reader.paging.Paginator;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.widgets.FontSpinner;
import dialog.NoteDialog;
import font.FontHolder;
import stubserver.StubServer;

/** The reader: a book the user downloads from the store opens in the reader and reads. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Robolectric's legacy graphics cannot copy the pixels of an RGB_565 bitmap, the form the
     * reader decodes a book's pictures in: that drawing is left out. Native graphics draw it.
     * Every test class uses it (robolectric.properties), so a Canvas made by background work
     * that outlives one test class meets the same shadow in the next.
     */
    @Implements(value = Canvas.class, shadowPicker = LegacyCanvas.Picker.class)
    public static class LegacyCanvas extends ShadowLegacyCanvas {
        /**
         * GraphicsShadowPicker chooses LegacyCanvas when Robolectric runs legacy graphics and
         * ShadowNativeCanvas when it runs native graphics.
         */
        public static class Picker extends GraphicsShadowPicker<Object> {
            public Picker() {
                super(LegacyCanvas.class, ShadowNativeCanvas.class);
            }
        }

        @Implementation
        @Override
        protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // Only RGB_565 bitmaps are skipped; every other config is drawn by the legacy shadow
            // as usual.
            if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
                super.drawBitmap(bitmap, left, top, paint);
            }
        }
    }

    /**
     * The title is matched exactly, as a TextView's whole text, in the library and in the home
     * feed, and the share text must contain it.
     */
    static final String BOOK = "ظلال المدينة";
    /** The text a sample ends with. */
    static final String SAMPLE_END = "نهاية عينة الكتاب";

    /**
     * The stub backend; its per-path call counts show which downloads happened.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
    }

    @Test
    public void theReaderServicesStartWithTheApp() {
        // Starting the app alone must start the reader's audio sync and ambient sound services and
        // load one font for each Font value.
        AppDriver.startApp();
        ReaderManager reader = ReaderManager.getInstance();
        assertNotNull(reader.getAudioSyncService());
        assertNotNull(reader.getAmbientSoundService());
        assertEquals(Font.values().length, FontHolder.instance.fonts.size());
    }

    @Test
    public void aBookInTheLibraryDownloadsWithItsKeyAndOpens() throws IOException {
        MainActivity main = signUp(AppDriver.startApp());
        ReaderActivity reader = openFromLibrary(main, BOOK);

        // Exactly one download-v2 request and one fetch of file 1101's full body: the book is
        // fetched once, not as a sample.
        assertEquals(1, server.calls("/file/download-v2"));
        assertEquals(1, server.calls("/files/1101/full.body"));
        // The first page begins with the same heading that the table-of-contents label shows.
        assertTrue(pageText(reader).startsWith("تمهيد"));
        assertEquals("تمهيد", text(reader, R.id.toc_text));
    }

    @Test
    public void readingTurnsPagesRightToLeftAndReopensWhereItWasLeft() throws IOException {
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), BOOK);
        // The pager is laid out right to left, so a forward turn goes toward the left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, epub(reader).pager.getLayoutDirection());
        assertEquals("صفحة 1 من 10", text(reader, R.id.page_number_tv));

        turn(reader, 1);
        assertEquals("الفصل الأول: الحي القديم", text(reader, R.id.toc_text));
        turn(reader, 1);
        assertEquals("صفحة 2 من 10", text(reader, R.id.page_number_tv));
        // The text offset of the page reached; after one step back and one forward the reader
        // closes there, so the reopened book must land on this offset and page label.
        int left = page(reader).textOffset;
        turn(reader, -1);
        assertEquals("صفحة 1 من 10", text(reader, R.id.page_number_tv));
        turn(reader, 1);
        close(reader);

        AppDriver.freshProcess();
        ReaderActivity again = openFromLibrary(AppDriver.startApp(), BOOK);
        assertEquals(left, page(again).textOffset);
        assertEquals("صفحة 2 من 10", text(again, R.id.page_number_tv));
    }

    @Test
    public void aChapterOpenedInItsLastWordIsStillLaidOut() {
        SpannableStringBuilder text = new SpannableStringBuilder("الفصل الأخير\n");
        // A one-line chapter ending in a newline: the last page offset must equal the text length,
        // so the whole chapter is laid out.
        PageResult pages = Paginator.paginate(text, 1, 0, 8, new PageParams(new TextPaint(), 400, 600, 1f));
        assertEquals(text.length(), pages.pageOffsets[pages.pageOffsets.length - 1]);
    }

    @Test
    public void theSliderJumpsWithUndoAndTheBookmarkToggles() throws IOException {
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), BOOK);
        ImageView bookmark = reader.findViewById(R.id.ab_bookmark);
        bookmark.performClick();
        // The bookmark icon is identified by the resource it was created from: the filled one
        // after the first tap, the plain one after the second.
        assertEquals(R.drawable.ic_filled_bookmark, Shadows.shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        // The first tap also puts one view into the page's note holder.
        assertEquals(1, page(reader).noteHolderLayout.getChildCount());
        bookmark.performClick();
        assertEquals(R.drawable.ab_bookmark, Shadows.shadowOf(bookmark.getDrawable()).getCreatedFromResId());

        SeekBar slider = reader.findViewById(R.id.page_slider);
        SeekBar.OnSeekBarChangeListener drag = Shadows.shadowOf(slider).getOnSeekBarChangeListener();
        // Start tracking, setting progress to 40 and stop tracking stand for one drag; the jump is
        // done on stop, and 1500 ms lets the new chapter load.
        drag.onStartTrackingTouch(slider);
        slider.setProgress(40);
        drag.onStopTrackingTouch(slider);
        AppDriver.idle(1500);
        assertEquals("الفصل الثاني: خريطة الجدة", text(reader, R.id.toc_text));
        // the controls hide after a jump; a tap brings them back with the way back
        tapText(reader, 3, 4);
        TextView undo = reader.findViewById(R.id.undo);
        assertEquals(View.VISIBLE, undo.getVisibility());
        // The undo label names the page the jump started from.
        assertEquals("صفحة 1", undo.getText().toString());

        undo.performClick();
        AppDriver.idle(1500);
        assertEquals("تمهيد", text(reader, R.id.toc_text));
        assertTrue(pageText(reader).startsWith("تمهيد"));
        // Undo goes back to the page before the jump and hides itself.
        assertEquals(View.GONE, undo.getVisibility());
    }

    @Test
    public void theSettingsPanelRestylesThePagesAndTheBookKeepsTheStyle() throws IOException {
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), BOOK);
        Shadows.shadowOf(reader).clickMenuItem(R.id.ab_font_settings);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.settings_dialog).getVisibility());
        // The size label is read before any change so the expected size can be worked out from it.
        String size = text(reader, R.id.font_size_label);

        reader.findViewById(R.id.settings_mode_dark).performClick();
        reader.findViewById(R.id.increment_size_button).performClick();
        reader.findViewById(R.id.large_space).performClick();
        reader.findViewById(R.id.unjustified).performClick();
        FontSpinner fonts = reader.findViewById(R.id.settings_change_font);
        // The spinner is tapped open before the second font is chosen.
        tap(fonts, 5, 5);
        fonts.setSelection(1);
        SeekBar brightness = reader.findViewById(R.id.brightness_seek_bar);
        brightness.setProgress(60);
        // Brightness is applied when tracking stops, so the listener is called by hand after
        // setting 60.
        Shadows.shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        AppDriver.idle(2000);

        // One press of the increment button raises the label by 2, for example from 18 to 20.
        String bigger = String.valueOf(Integer.parseInt(size) + 2);
        assertEquals(bigger, text(reader, R.id.font_size_label));
        assertStyle(reader, bigger);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.brightness_opacity).getVisibility());
        close(reader);

        AppDriver.freshProcess();
        reader = openFromLibrary(AppDriver.startApp(), BOOK);
        assertStyle(reader, bigger);
    }

    /** The page shows the dark theme, the text size, the large spacing, ragged lines and the second font. */
    static void assertStyle(ReaderActivity reader, String size) {
        ReaderPageFragment page = page(reader);
        // The dark theme colours both the pager's background and the text.
        assertEquals(ReaderColors.DARK.getBackgroundColor(), ((ColorDrawable) epub(reader).pager.getBackground()).getColor());
        assertEquals(ReaderColors.DARK.getForegroundColor(), page.mainTextView.getCurrentTextColor());
        // The label is in sp, so the text size in pixels is the label times scaledDensity: 20 at a
        // density of 1.5 gives 30.
        assertEquals(Float.parseFloat(size) * reader.getResources().getDisplayMetrics().scaledDensity, page.mainTextView.getTextSize(), 0.01f);
        // Entry 2 of the font's line-spacing multipliers is the value that the large-spacing
        // choice gives.
        assertEquals(Font.AREF_RUQAA.getLineSpaceMultiplier()[2], page.mainTextView.getLineSpacingMultiplier(), 0.001f);
        assertFalse(page.isJustified);
        assertEquals(Font.AREF_RUQAA, page.font);
    }

    @Test
    public void theReadingSessionReachesTheServerAndTheStatistics() throws Exception {
        MainActivity main = signUp(AppDriver.startApp());
        ReaderActivity reader = openFromLibrary(main, BOOK);
        // pages read at a reading pace count; the session ends when the reader closes
        Thread.sleep(2000);
        turn(reader, 1);
        Thread.sleep(5000);
        turn(reader, 1);
        close(reader);
        // The statistics are stored only after the closed session has been sent and the summary
        // loaded, so it waits up to 10 s.
        AppDriver.waitFor("the reading statistics", () -> LoginSharedPreferences.getInstance(main).getReadingStats() != null, 10000);

        // the statistics are the server's summary of the sessions it recorded: today's pages
        ResultReadingStats stats = LoginSharedPreferences.getInstance(main).getReadingStats();
        assertTrue(stats.pages_read > 0);
        // Entry 0 of the chart's pages holds today's pages, which must equal the whole total
        // because all the reading happened today.
        assertEquals(stats.pages_read, stats.chart_value_pages[0]);
    }

    @Test
    public void aSampleEndsAtItsMarkerAndOffersTheSubscription() {
        // No sign-up: an anonymous user opens the book from the home feed and gets the sample,
        // fetched once.
        ReaderActivity reader = openFromHome(AppDriver.startApp(), BOOK);
        assertEquals(1, server.calls("/files/1101/sample"));
        // an anonymous reader can neither keep the book on a shelf nor download its audio
        assertEquals(View.GONE, reader.findViewById(R.id.action_save).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.action_download_book).getVisibility());

        EpubReaderFragment epub = epub(reader);
        // Turns until the sample's end text is shown, failing if a turn ever fails to move the
        // pager before then.
        while (!pageText(reader).contains(SAMPLE_END)) {
            int before = epub.pager.getCurrentItem();
            turn(reader, 1);
            assertTrue("the sample's last page", epub.pager.getCurrentItem() > before);
        }
        int last = epub.pager.getCurrentItem();
        // Drains any activity started earlier, so the next read belongs to the turn past the end.
        AppDriver.nextStartedActivity();
        turn(reader, 1);

        // The turn past the end keeps the pager on the last page and opens InnerActivity for book
        // 101 instead.
        assertEquals(last, epub.pager.getCurrentItem());
        Intent next = AppDriver.nextStartedActivity();
        assertEquals(InnerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("book_id", 0));
    }

    @Test
    public void tapsToggleTheControlsFollowLinksAndOpenPictures() throws IOException {
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), BOOK);
        // The controls hide by themselves after the reader opens; 3500 ms lets that happen.
        AppDriver.idle(3500);
        assertEquals(View.GONE, reader.findViewById(R.id.progress_footer).getVisibility());
        // A tap on characters 3 to 4 of the page's text brings back the footer and the action bar.
        tapText(reader, 3, 4);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.progress_footer).getVisibility());
        assertTrue(reader.getSupportActionBar().isShowing());

        // a web link opens the browser; an anchor of the book turns to its page
        Spanned web = turnToSpan(reader, URLSpan.class, "https:");
        // Falls back to the first link on the page, then takes the last one whose address starts
        // with "https:".
        URLSpan link = web.getSpans(0, web.length(), URLSpan.class)[0];
        for (URLSpan span : web.getSpans(0, web.length(), URLSpan.class)) if (span.getURL().startsWith("https:")) link = span;
        // Drains earlier activity starts so the browser intent is the next one read.
        AppDriver.nextStartedActivity();
        tapText(reader, web.getSpanStart(link), web.getSpanEnd(link));
        Intent browser = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://ar.wikipedia.org/wiki/مدينة", browser.getDataString());
        // On the same page, the link whose address is the in-book anchor "#notebook" is taken.
        for (URLSpan span : web.getSpans(0, web.length(), URLSpan.class)) if (span.getURL().equals("#notebook")) link = span;
        int from = epub(reader).pager.getCurrentItem();
        tapText(reader, web.getSpanStart(link), web.getSpanEnd(link));
        AppDriver.idle(1000);
        // Following the anchor moves the pager back to an earlier page, which shows the anchored
        // text.
        assertTrue(epub(reader).pager.getCurrentItem() < from);
        assertTrue(pageText(reader).contains("عادت إلى البيت"));

        // a long press on a picture shows it
        Spanned picture = turnToSpan(reader, ImageSpan.class, "");
        ImageSpan image = picture.getSpans(0, picture.length(), ImageSpan.class)[0];
        longPressText(reader, picture.getSpanStart(image), picture.getSpanEnd(image));
        // A long press on the picture shows it in an ImageViewerFragment tagged image_dialog_tag.
        assertTrue(reader.getSupportFragmentManager().findFragmentByTag("image_dialog_tag") instanceof ImageViewerFragment);
    }

    @Test
    public void aLongPressMarksAWordThatBecomesAColouredNoteKeptWithTheBook() throws IOException {
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), BOOK);
        turn(reader, 1);
        ReaderPageFragment page = page(reader);
        // the first word of the page's third line
        int start = page.mainTextView.getLayout().getLineStart(2);
        int end = pageText(reader).indexOf(' ', start);
        String word = pageText(reader).substring(start, end);
        longPressText(reader, start, end);

        MarkSpan mark = markOn(page);
        Spanned text = (Spanned) page.mainTextView.getText();
        // The mark's text is trimmed, so whitespace the span may take in does not fail the match.
        assertEquals(word, text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString().trim());
        assertEquals(View.VISIBLE, page.contextMenu.getVisibility());
        // searching the word drops its passing mark; a new long press marks it again
        AppDriver.nextStartedActivity();
        page.pageRoot.findViewById(R.id.context_menu_searchButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("http://ar.wikipedia.org/w/index.php?search=" + Uri.encode(word), AppDriver.nextStartedActivity().getDataString());
        // A search drops a mark that has no note or colour.
        assertNull(markOn(page));
        longPressText(reader, start, end);

        page.pageRoot.findViewById(R.id.context_menu_changeColorButton).performClick();
        // The colour row needs a moment to show before the green button is pressed.
        AppDriver.idle(1000);
        page.pageRoot.findViewById(R.id.context_menu_colorGreenButton).performClick();
        assertEquals(ReaderPageFragment.GREEN_HIGHLIGHT_COLOR, markOn(page).getBackgroundColor());

        page.pageRoot.findViewById(R.id.context_menu_addNoteButton).performClick();
        AppDriver.idle(500);
        // The note dialog is found by its tag "addNote" once the add-note button has been pressed.
        NoteDialog note = (NoteDialog) reader.getSupportFragmentManager().findFragmentByTag("addNote");
        ((TextView) note.getView().findViewById(R.id.edit_text)).setText("اسم البطلة");
        note.getView().findViewById(R.id.positive_button).performClick();
        AppDriver.idle(500);
        // Saving the note puts one view into the page's note holder.
        assertEquals(1, page.noteHolderLayout.getChildCount());

        AppDriver.nextStartedActivity();
        tapText(reader, start, end);
        page.pageRoot.findViewById(R.id.context_menu_shareButton).performClick();
        // The started activity is a chooser; the share intent is carried inside it as
        // EXTRA_INTENT, and its text starts with the word, a newline and the book's title.
        Intent share = AppDriver.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(word + "\n" + BOOK));
        // closing the noted word's menu (a tap below it), or searching the word, keeps the note
        int below = page.mainTextView.getLayout().getLineStart(3);
        tapText(reader, below, below + 1);
        assertEquals(View.INVISIBLE, page.contextMenu.getVisibility());
        assertEquals("اسم البطلة", markOn(page).marks.getDisplayText());
        tapText(reader, start, end);
        page.pageRoot.findViewById(R.id.context_menu_searchButton).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        // Once the word has a note, dismissing the search dialog leaves the mark and its note in
        // place.
        assertEquals("اسم البطلة", markOn(page).marks.getDisplayText());
        close(reader);

        AppDriver.freshProcess();
        reader = openFromLibrary(AppDriver.startApp(), BOOK);
        // The reader reopens on the page it closed on, the one turned to above, so the note and
        // the green colour are found there.
        assertEquals("اسم البطلة", markOn(page(reader)).marks.getDisplayText());
        assertEquals(ReaderPageFragment.GREEN_HIGHLIGHT_COLOR, markOn(page(reader)).getBackgroundColor());
    }

    @Test
    public void theLastWordOfAPageIsMarkedWholeAndKeptWithTheBook() throws IOException {
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), BOOK);
        turn(reader, 1);
        // the page's text ends with its last word, no space or newline after it
        String text = pageText(reader);
        // The page ends with its last word, so everything after the last space is that word.
        String word = text.substring(text.lastIndexOf(' ') + 1);
        longPressText(reader, text.length() - word.length(), text.length());
        page(reader).pageRoot.findViewById(R.id.context_menu_changeColorButton).performClick();
        AppDriver.idle(1000);
        page(reader).pageRoot.findViewById(R.id.context_menu_colorBlueButton).performClick();
        // marked returns the span's text untrimmed, so equality shows that the whole word, and
        // nothing more, was marked.
        assertEquals(word, marked(page(reader)));
        close(reader);

        AppDriver.freshProcess();
        reader = openFromLibrary(AppDriver.startApp(), BOOK);
        assertEquals(word, marked(page(reader)));
    }

    // ---- helpers ----

    /** Registers the anonymous user through the library tab's sign-up, as a new reader does. */
    static MainActivity signUp(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_library);
        // For an anonymous user the library tab starts the intro screen, which is launched here.
        AppDriver.idle(300);
        Activity intro = AppDriver.launch(AppDriver.nextStartedActivity());
        intro.findViewById(R.id.register_button).performClick();
        AppDriver.idle(300);
        // The intro starts registration for a result, so its intent is taken from the intro's
        // shadow rather than from AppDriver.
        Activity register = AppDriver.launch(Shadows.shadowOf(intro).getNextStartedActivityForResult().intent);
        ((TextView) register.findViewById(R.id.register_fullname_editText)).setText("Salma Reader");
        ((TextView) register.findViewById(R.id.register_email_editText)).setText("salma@example.com");
        ((TextView) register.findViewById(R.id.register_password_editText)).setText("secret123");
        register.findViewById(R.id.register_btnRegister).performClick();
        // Registration finishing marks the end of sign-up; the activity started afterwards is
        // drained so later reads start clean.
        AppDriver.waitFor("the sign-up", register::isFinishing, 10000);
        AppDriver.nextStartedActivity();
        // The same MainActivity is returned so calls can be chained into openFromLibrary.
        return main;
    }

    /** Gives the user the book on the server, then opens it from the library tab. */
    static ReaderActivity openFromLibrary(MainActivity main, String title) throws IOException {
        // The book's id on the stub server is 101.
        tapInLibrary(main, 101, title);
        return follow();
    }

    /** Gives the user the book on the server, then taps it in the library tab. */
    static void tapInLibrary(MainActivity main, int bookId, String title) throws IOException {
        // The user id comes from the stored user, so this must run after sign-up.
        hook("library?book_id=" + bookId + "&user_id=" + LoginSharedPreferences.getInstance(main).getUserId());
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // Tapped again, the tab loads the library afresh (the first load may predate the new book).
        tabs.setSelectedItemId(R.id.action_library);
        tabs.setSelectedItemId(R.id.action_library);
        // A one-element array lets the polling lambda hand the found view out.
        View[] row = new View[1];
        AppDriver.waitFor("the book in the library", () -> (row[0] = find(main.getWindow().getDecorView(), title)) != null, 10000);
        View book = row[0];
        while (!(book.getParent() instanceof RecyclerView)) book = (View) book.getParent();
        tap((View) book.getParent(), book.getLeft() + book.getWidth() / 2f, book.getTop() + book.getHeight() / 2f);
    }

    /** Taps the book in the home feed and "read" in its sheet. */
    static ReaderActivity openFromHome(MainActivity main, String title) {
        RecyclerView feed = main.findViewById(R.id.cms_recycler);
        // The feed must hold more than one item before the search starts.
        AppDriver.waitFor("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 1, 10000);
        View book = null;
        for (int i = 0; i < feed.getAdapter().getItemCount() && book == null; i++) {
            // Each position is scrolled to in turn, since rows that are not bound hold no views to
            // search.
            feed.scrollToPosition(i);
            AppDriver.idle(100);
            book = find(feed, title);
        }
        assertNotNull(title, book);
        while (!(book.getParent() instanceof RecyclerView)) book = (View) book.getParent();
        book.performClick();
        AppDriver.idle(500);
        // Clicking the row opens a sheet tagged "options", whose read button starts the reader.
        Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("options");
        sheet.getView().findViewById(R.id.read_book_button).performClick();
        return follow();
    }

    /** Runs the services and activities the app starts until the reader shows its first pages. */
    static ReaderActivity follow() {
        ReaderActivity reader = followToReader();
        // An empty page text means no page is laid out yet.
        AppDriver.waitFor("the first page", () -> !pageText(reader).isEmpty(), 10000);
        return reader;
    }

    /** Runs the services and activities the app starts until the reader opens. */
    static ReaderActivity followToReader() {
        Activity next = null;
        // A 20-second deadline; each round idles, runs any started services and launches the next
        // started activity, until one of them is ReaderActivity.
        long end = System.currentTimeMillis() + 20000;
        while (!(next instanceof ReaderActivity)) {
            assertTrue("the reader to open", System.currentTimeMillis() < end);
            AppDriver.idle(100);
            AppDriver.startServices();
            Intent intent = AppDriver.nextStartedActivity();
            if (intent != null) {
                next = AppDriver.launch(intent);
            }
        }
        return (ReaderActivity) next;
    }

    /** The user leaves the reader with the back button; the system then destroys it. */
    static void close(Activity activity) {
        // The back press comes first, then the activity is destroyed, with idles so the work of
        // each step can run.
        activity.onBackPressed();
        AppDriver.idle(200);
        AppDriver.destroy(activity);
        AppDriver.idle(500);
    }

    static EpubReaderFragment epub(ReaderActivity reader) {
        return (EpubReaderFragment) reader.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The page the pager shows. */
    static ReaderPageFragment page(ReaderActivity reader) {
        EpubReaderFragment epub = epub(reader);
        // null until both the fragment and its adapter exist; otherwise the adapter's fragment at
        // the pager's current index.
        return epub == null || epub.pagerAdapter == null ? null : epub.pagerAdapter.fragments.get(epub.pager.getCurrentItem());
    }

    static String pageText(ReaderActivity reader) {
        ReaderPageFragment page = page(reader);
        // Returns an empty string rather than null, so callers can poll with isEmpty or use
        // startsWith before any page exists.
        return page == null || page.mainTextView == null ? "" : page.mainTextView.getText().toString();
    }

    /** Turns to the next (+1) or previous (-1) page, as a swipe does. */
    static void turn(ReaderActivity reader, int step) {
        ViewPager2 pager = epub(reader).pager;
        // Without smooth scrolling the pager jumps at once; 500 ms lets the new page's fragment
        // bind.
        pager.setCurrentItem(pager.getCurrentItem() + step, false);
        AppDriver.idle(500);
    }

    static MarkSpan markOn(ReaderPageFragment page) {
        Spanned text = (Spanned) page.mainTextView.getText();
        MarkSpan[] marks = text.getSpans(0, text.length(), MarkSpan.class);
        // Only the first MarkSpan on the page is returned; null if there is none.
        return marks.length == 0 ? null : marks[0];
    }

    static String marked(ReaderPageFragment page) {
        Spanned text = (Spanned) page.mainTextView.getText();
        MarkSpan mark = markOn(page);
        return mark == null ? null : text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString();
    }

    /** Turns pages forward until one shows a span of the kind (a link whose address starts so). */
    static Spanned turnToSpan(ReaderActivity reader, Class<?> kind, String url) {
        // Tries the current page and up to 19 more; a span of another kind matches outright, while
        // a URLSpan must start with the given prefix.
        for (int i = 0; i < 20; i++) {
            Spanned text = (Spanned) page(reader).mainTextView.getText();
            for (Object span : text.getSpans(0, text.length(), kind)) {
                if (!(span instanceof URLSpan) || ((URLSpan) span).getURL().startsWith(url)) return text;
            }
            turn(reader, 1);
        }
        throw new AssertionError("no page shows a " + kind.getSimpleName() + " " + url);
    }

    /** The middle of the text from start to end (on one line), as the page lays it out. */
    static float[] pointOf(ReaderPageFragment page, int start, int end) {
        Layout layout = page.mainTextView.getLayout();
        int line = layout.getLineForOffset(start);
        // x is halfway between the start and end offsets' horizontal positions, and y is the
        // middle of the start's line: a line with top 100 and bottom 140 gives the side padding
        // plus 120. The layoutMetrics paddings are added as shown to reach the page root's
        // coordinates.
        float x = (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(end)) / 2;
        return new float[]{page.layoutMetrics.topPadding + x,
                page.layoutMetrics.sidePadding + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f};
    }

    /** A finger's tap on the text from start to end. */
    static void tapText(ReaderActivity reader, int start, int end) {
        ReaderPageFragment page = page(reader);
        float[] at = pointOf(page, start, end);
        // The touch goes to the page root, and 400 ms lets the tap's handling finish.
        tap(page.pageRoot, at[0], at[1]);
        AppDriver.idle(400);
    }

    /** A finger held on the text from start to end, then lifted. */
    static void longPressText(ReaderActivity reader, int start, int end) {
        ReaderPageFragment page = page(reader);
        float[] at = pointOf(page, start, end);
        long t = SystemClock.uptimeMillis();
        // The finger stays down through an 800 ms idle, longer than the platform's long-press
        // timeout, before the up event with the same down time.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0);
        page.pageRoot.dispatchTouchEvent(down);
        AppDriver.idle(800);
        MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0);
        page.pageRoot.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        AppDriver.idle(600);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger's tap at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        // The up comes 50 ms after the down at the same point; no idle follows, so callers wait as
        // they need.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    static void hook(String path) throws IOException {
        // Requests the stub server's "__test/" path; the body is read to the end so the request
        // completes before the stream is closed.
        try (InputStream in = new URL(AppDriver.server().baseUrl() + "__test/" + path).openStream()) {
            in.readAllBytes();
        }
    }

    static View find(View v, String text) {
        // Depth-first: a view that is not VISIBLE is skipped with all its children, and the first
        // TextView whose whole text equals the given text is returned.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
