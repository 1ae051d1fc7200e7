/*
 * Drives the reader's tools end to end under Robolectric against a stub server. Each test signs
 * up, opens the sample book from the library, works one tool (the contents list, the notes and
 * marks list, the search screen, or the settings screen) and then checks how the reader changed. A
 * tool screen is launched from the intent the reader fired. After it finishes, returnTo hands its
 * result back to the reader the way the system would, and only then does the reader reflect the
 * choice. The static helpers at the end find rows, press keys and measure page transforms for
 * these tests.
 */
package co.ixtara.app;

import static co.ixtara.app.ReaderTest.close;
import static co.ixtara.app.ReaderTest.epub;
import static co.ixtara.app.ReaderTest.longPressText;
import static co.ixtara.app.ReaderTest.markOn;
import static co.ixtara.app.ReaderTest.openFromLibrary;
import static co.ixtara.app.ReaderTest.page;
import static co.ixtara.app.ReaderTest.pageText;
import static co.ixtara.app.ReaderTest.signUp;
import static co.ixtara.app.ReaderTest.tapText;
import static co.ixtara.app.ReaderTest.text;
import static co.ixtara.app.ReaderTest.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.reader.span.SpanColorHolder;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TabsActivity;
import dialog.NoteDialog;
import stubserver.StubServer;

/** The reader's tools: contents and notes, in-book search, reader settings and page-flip animations. */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

    /**
     * Stub backend shared with the app under test; setUp resets it before every test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // The server is reset and a fresh process simulated before each test, so accounts, marks
        // and settings from an earlier test do not carry over.
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
    }

    @Test
    public void theContentsListShowsTheChaptersPagesAndTurnsToTheChosenOne() throws Exception {
        // signUp returns the started activity again, so a new account is signed in before the book
        // is opened.
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), ReaderTest.BOOK);
        reader.findViewById(R.id.toc_text).performClick();
        // The intent is kept because returnTo needs it to route the contents screen's result back
        // to the reader.
        Intent intent = AppDriver.nextStartedActivity();
        TabsActivity tabs = AppDriver.launch(intent);
        ListView contents = shownList(tabs);
        List<String> first = AppDriver.texts(contents.getChildAt(0));
        // The first row pairs the opening section's title with page "1".
        assertEquals(List.of("تمهيد", "1"), first);

        String chapter = "الفصل الثاني: خريطة الجدة";
        // row returns an adapter position, while getChildAt takes a child index; the two agree
        // only while the list is not scrolled, which this test relies on.
        int row = row(contents, chapter);
        // The row's second text is its listed page number, compared below with the reader's page
        // counter.
        String listed = AppDriver.texts(contents.getChildAt(row)).get(1);
        contents.performItemClick(contents.getChildAt(row), row, row);
        returnTo(reader, intent, tabs);

        assertEquals(chapter, text(reader, R.id.toc_text));
        assertTrue(pageText(reader).startsWith(chapter));
        // The counter reads "page N of 10", where N is the page the contents list showed for the
        // chosen chapter.
        assertEquals("صفحة " + listed + " من 10", text(reader, R.id.page_number_tv));
    }

    @Test
    public void theNotesListTurnsToANoteAndADeletedNoteLeavesIt() throws Exception {
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), ReaderTest.BOOK);
        // Bookmarks the page reached after one turn, then turns once more to add a note on the
        // next page.
        turn(reader, 1);
        reader.findViewById(R.id.ab_bookmark).performClick();
        turn(reader, 1);
        // The selection runs from the start of the page's third line (index 2) to the next space,
        // which covers one word.
        int start = page(reader).mainTextView.getLayout().getLineStart(2);
        int end = pageText(reader).indexOf(' ', start);
        longPressText(reader, start, end);
        page(reader).pageRoot.findViewById(R.id.context_menu_addNoteButton).performClick();
        // Idling lets the dialog's fragment transaction run; otherwise the lookup by the "addNote"
        // tag can return null.
        AppDriver.idle(500);
        NoteDialog note = (NoteDialog) reader.getSupportFragmentManager().findFragmentByTag("addNote");
        ((TextView) note.getView().findViewById(R.id.edit_text)).setText("بيت الجدة");
        note.getView().findViewById(R.id.positive_button).performClick();
        AppDriver.idle(500);
        String notePage = text(reader, R.id.page_number_tv);
        // Turns back two pages so that choosing the note in the list has to move the reader
        // forward again.
        turn(reader, -2);

        Intent intent = moreMenu(reader, R.id.action_notes_and_marks);
        TabsActivity tabs = AppDriver.launch(intent);
        ListView notes = tabs.findViewById(R.id.notes_list);
        // The bookmark row, found by its label, shows the page it was placed on.
        assertTrue(AppDriver.texts(notes.getChildAt(row(notes, "علامة"))).contains("صفحة 1"));
        int row = row(notes, "بيت الجدة");
        notes.performItemClick(notes.getChildAt(row), row, row);
        returnTo(reader, intent, tabs);
        assertEquals(notePage, text(reader, R.id.page_number_tv));
        // markOn gives the mark on the shown page, whose display text is the note just entered.
        assertEquals("بيت الجدة", markOn(page(reader)).marks.getDisplayText());

        // the note's mark is deleted on its page
        tapText(reader, start, end);
        page(reader).pageRoot.findViewById(R.id.context_menu_deleteMarkButton).performClick();
        AppDriver.idle(500);
        assertNull(markOn(page(reader)));
        tabs = AppDriver.launch(moreMenu(reader, R.id.action_notes_and_marks));
        notes = tabs.findViewById(R.id.notes_list);
        // After deletion the list holds only the bookmark: one row, and no row with the note's
        // text.
        assertEquals(1, notes.getCount());
        assertEquals(-1, row(notes, "بيت الجدة"));
        close(tabs);
        close(reader);

        // and stays deleted with the book
        AppDriver.freshProcess();
        reader = openFromLibrary(AppDriver.startApp(), ReaderTest.BOOK);
        tabs = AppDriver.launch(moreMenu(reader, R.id.action_notes_and_marks));
        notes = tabs.findViewById(R.id.notes_list);
        assertEquals(1, notes.getCount());
        assertNotNull(notes.getChildAt(row(notes, "علامة")));
    }

    @Test
    public void searchInTheBookListsHitsWithChapterAndPageAndTurnsToTheChosenOne() throws Exception {
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), ReaderTest.BOOK);
        reader.findViewById(R.id.search).performClick();
        Intent intent = AppDriver.nextStartedActivity();
        // The search button starts a second ReaderActivity in search mode, marked by the extra
        // "type" 1. The default 0 makes the assertion fail if the extra is missing.
        assertEquals(1, intent.getIntExtra("type", 0));
        ReaderActivity search = AppDriver.launch(intent);
        SearchView field = search.findViewById(R.id.search_bar);
        ListView results = search.findViewById(android.R.id.list);

        // the search button opens the screen without a query; one under three letters is refused
        assertEquals(0, results.getCount());
        // A two-letter query is refused with the short_query toast, and the field is cleared.
        field.setQuery("سل", true);
        AppDriver.idle(300);
        assertEquals(search.getString(R.string.short_query), ShadowToast.getTextOfLatestToast());
        assertEquals("", field.getQuery().toString());

        // each query finds its own word only
        field.setQuery("الجرافات", true);
        AppDriver.waitFor("the results", () -> results.getChildCount() > 0, 10000);
        AppDriver.idle(1000);
        field.setQuery("الخريطة", true);
        // rowsShow alone holds on an empty list, so the wait also needs at least one row. It also
        // needs every visible row to quote the new word, which rows left over from the previous
        // query would not.
        AppDriver.waitFor("the results", () -> results.getChildCount() > 0 && rowsShow(results, "خريطة"), 10000);
        AppDriver.idle(1000);
        assertTrue(rowsShow(results, "خريطة"));
        // The first hit's second text gives its chapter and page, here chapter 2, page 4.
        assertEquals("فصل:2 - صفحة:4", AppDriver.texts(results.getChildAt(0)).get(1));
        results.performItemClick(results.getChildAt(0), 0, 0);
        returnTo(reader, intent, search);

        assertEquals("صفحة 4 من 10", text(reader, R.id.page_number_tv));
        Spanned page = (Spanned) page(reader).mainTextView.getText();
        // Exactly one SpanColorHolder span marks the found word on the opened page.
        SpanColorHolder[] marked = page.getSpans(0, page.length(), SpanColorHolder.class);
        assertEquals(1, marked.length);
        assertEquals("خريطة", page.subSequence(page.getSpanStart(marked[0]), page.getSpanEnd(marked[0])).toString());
    }

    @Test
    public void aSecondWordWithoutHitsKeepsTheFirstWordsHits() throws Exception {
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), ReaderTest.BOOK);
        reader.findViewById(R.id.search).performClick();
        ReaderActivity search = AppDriver.launch(AppDriver.nextStartedActivity());
        SearchView field = search.findViewById(R.id.search_bar);
        ListView results = search.findViewById(android.R.id.list);
        field.setQuery("الجرافات", true);
        AppDriver.waitFor("the results", () -> results.getChildCount() > 0, 10000);
        AppDriver.idle(1000);
        int hits = results.getCount();
        assertTrue(hits > 1);

        // The second word has no hits, yet the count stays that of the first word alone.
        field.setQuery("الجرافات قطار", true);
        AppDriver.waitFor("the results", () -> results.getChildCount() > 0, 10000);
        AppDriver.idle(1000);
        assertEquals(hits, results.getCount());
    }

    @Test
    public void readerSettingsFromTheReaderApplyToIt() throws Exception {
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), ReaderTest.BOOK);
        View progress = reader.findViewById(R.id.fragment_reader_ixtaraProgressBar);
        // By default the progress bar is hidden and the screen is kept on.
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(keptAwake(reader));
        ViewPager2 pager = epub(reader).pager;
        int first = pager.getCurrentItem();
        // With volume keys enabled by default, one volume-up press advances the pager one item.
        volumeUp(reader);
        assertEquals(first + 1, pager.getCurrentItem());

        Intent intent = moreMenu(reader, R.id.action_settings);
        FragmentActivity settings = AppDriver.launch(intent);
        // Each tap flips one row: volume keys off, keep-awake off, progress bar on.
        settings.findViewById(R.id.volumeUsed).performClick();
        settings.findViewById(R.id.keepAwake).performClick();
        settings.findViewById(R.id.enableProgress).performClick();
        // Back finishes the settings screen, and returnTo relays its result so the open reader
        // applies the changes without a restart.
        settings.onBackPressed();
        returnTo(reader, intent, settings);

        assertEquals(View.VISIBLE, progress.getVisibility());
        int shown = pager.getCurrentItem();
        volumeUp(reader);
        // With volume keys off, the same press leaves the page where it was.
        assertEquals(shown, pager.getCurrentItem());
        close(reader);

        AppDriver.freshProcess();
        reader = openFromLibrary(AppDriver.startApp(), ReaderTest.BOOK);
        // After a fresh process the stored keep-awake and progress settings still hold.
        assertFalse(keptAwake(reader));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.fragment_reader_ixtaraProgressBar).getVisibility());
    }

    @Test
    public void theChosenPageFlipAnimationTurnsThePages() throws Exception {
        ReaderActivity reader = openFromLibrary(signUp(AppDriver.startApp()), ReaderTest.BOOK);
        // With the default animation, a drag moves pages only sideways.
        assertFalse(pagesTransformedWhileDragging(reader));

        Intent intent = moreMenu(reader, R.id.action_settings);
        FragmentActivity settings = AppDriver.launch(intent);
        settings.findViewById(R.id.reader_animation).performClick();
        AppDriver.idle(300);
        // The animation dialog is found by the tag "tag"; animation_3 is chosen with no confirm
        // tap.
        ProfileTest.dialog(settings, "tag").getView().findViewById(R.id.animation_3).performClick();
        AppDriver.idle(300);
        settings.onBackPressed();
        returnTo(reader, intent, settings);

        assertTrue(pagesTransformedWhileDragging(reader));
    }

    // ---- helpers ----

    /** Taps the toolbar's "more" button and one of its entries; returns the activity it starts. */
    static Intent moreMenu(ReaderActivity reader, int entry) {
        // The toolbar's "more" button must be tapped first, because its entries are clicked right
        // after it. The idle lets the entry's click start its activity before the intent is taken.
        reader.findViewById(R.id.imageView).performClick();
        reader.findViewById(entry).performClick();
        AppDriver.idle(200);
        return AppDriver.nextStartedActivity();
    }

    /** Hands the result of an activity the reader started back to the reader, as the system does. */
    static void returnTo(ReaderActivity reader, Intent started, Activity finished) {
        // Fails here if the tool screen did not finish. receiveResult then delivers that screen's
        // result code and intent to the reader. The finished activity is destroyed, and the long
        // idle gives the reader time to turn or redraw.
        assertTrue(finished.isFinishing());
        shadowOf(reader).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppDriver.destroy(finished);
        AppDriver.idle(1500);
    }

    /** The list of the tab shown. */
    static ListView shownList(TabsActivity tabs) {
        ViewPager pager = tabs.findViewById(R.id.pager);
        // The adapter's item at the pager's current index is taken as the visible tab's
        // ListFragment.
        ListFragment tab = (ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return tab.getListView();
    }

    /** The position of the list's row that shows the text, or -1. */
    static int row(ListView list, String text) {
        // Only attached children are scanned, so a row scrolled out of view gives -1. A hit is
        // returned as an adapter position, for example first visible position 3 plus child index 1
        // gives 4.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) return list.getFirstVisiblePosition() + i;
        }
        return -1;
    }

    /** Whether every row of the search results quotes the word. */
    static boolean rowsShow(ListView results, String word) {
        for (int i = 0; i < results.getChildCount(); i++) {
            // Only each row's first text, the quoted passage, is checked; an empty list returns
            // true.
            if (!AppDriver.texts(results.getChildAt(i)).get(0).contains(word)) return false;
        }
        return true;
    }

    static void volumeUp(ReaderActivity reader) {
        // A down event followed by an up event makes one full key press; the idle lets the page
        // turn settle.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        AppDriver.idle(800);
    }

    static boolean keptAwake(Activity activity) {
        // Masks the window's flags with FLAG_KEEP_SCREEN_ON; any set bit means the screen stays
        // on.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Drags the page a little: whether the pages shown move other than sideways (turn, shrink, fade). */
    static boolean pagesTransformedWhileDragging(ReaderActivity reader) {
        ViewPager2 pager = epub(reader).pager;
        // A negative drag of a quarter of the pager's width pulls toward the next page without
        // finishing the turn.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 4f);
        AppDriver.idle(100);
        boolean transformed = false;
        // ViewPager2's first child is its inner list, whose children are the page views being
        // moved.
        ViewGroup pages = (ViewGroup) pager.getChildAt(0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            // rotationY is taken modulo 360, so a full turn counts as none. Any tilt, scale or
            // fade marks a transform, while plain sideways movement does not.
            transformed |= page.getRotationY() % 360 != 0 || page.getRotation() != 0 || page.getScaleX() != 1 || page.getAlpha() != 1;
        }
        // The drag is ended and the pager left to settle, so later steps see a resting page.
        pager.endFakeDrag();
        AppDriver.idle(1000);
        return transformed;
    }
}
