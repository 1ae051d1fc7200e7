/*
 * Robolectric tests that drive the app from its library tab into the PDF reader and check what the
 * user would see, with PdfRenderer drawn on the host by the shadows named in @Config. Each test
 * opens the book through openFromLibrary, moves with turn, and reads the page number back from the
 * pixels of the page in view with shownPage, so a page counts as shown only once its bitmap is
 * drawn. Bookmark and note state is read from the resource the toolbar icon was made from, through
 * iconOf.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;


import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.pdf.PdfReaderFragment;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TabsActivity;
import stubserver.StubServer;

/** PDF books: a PDF book of the library opens in the reader, pages turn, and pages get marks and notes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfRendering.Renderer.class, PdfRendering.Page.class})
public class PdfReaderTest {

    /** A free PDF book of the catalogue, 96 pages. */
    static final int BOOK_ID = 103;
    // The title tapInLibrary looks for in the library tab, together with BOOK_ID.
    static final String BOOK = "مدخل إلى الفلك";
    // Both the page count the renderer must report and the divisor that turns the bar's width into
    // a page number in shownPage; page 1 sits at index PAGES - 1.
    static final int PAGES = 96;

    private StubServer server;

    @Before
    public void setUp() {
        // Each test starts from a reset stub server and then a fresh app process, so the call
        // count and the stored marks checked below belong to the test that made them.
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
    }

    @Test
    public void aPdfBookInTheLibraryDownloadsAndShowsItsFirstPage() throws IOException {
        // signUp yields the main activity of a new user; openFromLibrary returns only once a page
        // is drawn.
        ReaderActivity reader = openFromLibrary(ReaderTest.signUp(AppDriver.startApp()));

        // Exactly one request for the book's file: opening the book fetches it once.
        assertEquals(1, server.calls("/files/1103/full.body"));
        PdfReaderFragment pdf = pdf(reader);
        // The renderer, backed by the shadows, reports every page of the served file.
        assertEquals(PAGES, pdf.document.pageCount);
        // the first page is at the right end: the book is paged right to left
        assertEquals(PAGES - 1, pdf.pageView.getCurrentItem());
        // Index 95 of 96 holds page 1, and the bar of its bitmap reads 1.
        assertEquals(1, shownPage(reader));
    }

    @Test
    public void turnedPagesAndABookmarkAreKeptAndTheBookReopensThere() throws IOException {
        ReaderActivity reader = openFromLibrary(ReaderTest.signUp(AppDriver.startApp()));
        // Three turns forward and one back leave the reader on page 3: 1, 2, 3, 4, then 3.
        turn(reader, 1);
        turn(reader, 1);
        turn(reader, 1);
        turn(reader, -1);
        assertEquals(3, shownPage(reader));
        // Marks page 3; idling lets the toggle's work finish before the reader is closed.
        Shadows.shadowOf(reader).clickMenuItem(R.id.action_toggle_bookmarks);
        AppDriver.idle(300);
        ReaderTest.close(reader);

        // A fresh process and no sign-up: the position and bookmark must come from what the first
        // session stored, not from memory of the earlier activity.
        AppDriver.freshProcess();
        ReaderActivity again = openFromLibrary(AppDriver.startApp());
        // Reopening lands on page 3, where the first session left off.
        assertEquals(3, shownPage(again));
        // the bookmark of the earlier session is kept
        assertEquals(R.drawable.ic_filled_bookmark, iconOf(again, R.id.action_toggle_bookmarks));
    }

    @Test
    public void aBookmarkAndANoteAreListedAndTheNotesTabGoesToTheirPage() throws IOException {
        ReaderActivity reader = openFromLibrary(ReaderTest.signUp(AppDriver.startApp()));
        // One turn reaches page 2, which gets the bookmark.
        turn(reader, 1);
        Shadows.shadowOf(reader).clickMenuItem(R.id.action_toggle_bookmarks);
        AppDriver.idle(300);
        assertEquals(R.drawable.ic_filled_bookmark, iconOf(reader, R.id.action_toggle_bookmarks));

        // Two more turns reach page 4, which is unmarked, so the icon is the outline one again.
        turn(reader, 1);
        turn(reader, 1);
        assertEquals(R.drawable.ab_bookmark, iconOf(reader, R.id.action_toggle_bookmarks));
        // Saving a note on page 4 marks that page too, so the icon fills once the note is stored.
        Shadows.shadowOf(reader).clickMenuItem(R.id.action_toggle_note);
        AlertDialog note = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) Shadows.shadowOf(note).getView()).setText("كوكبة الجبار");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        assertEquals(R.drawable.ic_filled_bookmark, iconOf(reader, R.id.action_toggle_bookmarks));

        // The contents action starts TabsActivity for a result; Robolectric only records the
        // intent, so the test launches it itself.
        Shadows.shadowOf(reader).clickMenuItem(R.id.action_toc);
        Intent open = AppDriver.nextStartedActivity();
        TabsActivity tabs = AppDriver.launch(open);
        // a PDF has the notes tab only
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.pager)).getAdapter().getCount());
        ListView list = tabs.findViewById(R.id.notes_list);
        // One entry per marked page: the bookmark of page 2 first, then page 4 with its note text.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(List.of("علامة", "صفحة 2"), AppDriver.texts(list.getChildAt(0)));
        assertEquals(List.of("علامة", "صفحة 4", "كوكبة الجبار"), AppDriver.texts(list.getChildAt(1)));

        // Tapping the first entry finishes the tabs with a result; the host does not route it
        // back, so it is handed to the reader with receiveResult.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(tabs.isFinishing());
        Shadows.shadowOf(reader).receiveResult(open, Shadows.shadowOf(tabs).getResultCode(), Shadows.shadowOf(tabs).getResultIntent());
        AppDriver.idle(1000);
        // The jump is drawn asynchronously, so the test waits for the bar to read 2 instead of
        // asserting at once.
        AppDriver.waitFor("the marked page", () -> shownPage(reader) == 2, 10000);
        // Page 2 keeps its bookmark after the jump.
        assertEquals(R.drawable.ic_filled_bookmark, iconOf(reader, R.id.action_toggle_bookmarks));
    }

    @Test
    public void anEmptyBookmarkGoesAtOnceAndOneWithANoteOnlyAfterConfirmation() throws IOException {
        ReaderActivity reader = openFromLibrary(ReaderTest.signUp(AppDriver.startApp()));
        // Two toggles on page 1 add and then remove an empty bookmark, with no dialog in between.
        Shadows.shadowOf(reader).clickMenuItem(R.id.action_toggle_bookmarks);
        AppDriver.idle(300);
        Shadows.shadowOf(reader).clickMenuItem(R.id.action_toggle_bookmarks);
        AppDriver.idle(300);
        assertEquals(R.drawable.ab_bookmark, iconOf(reader, R.id.action_toggle_bookmarks));

        // an empty note on an unmarked page stores nothing
        Shadows.shadowOf(reader).clickMenuItem(R.id.action_toggle_note);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        assertEquals(R.drawable.ab_bookmark, iconOf(reader, R.id.action_toggle_bookmarks));

        // A note with text marks the page; toggling the bookmark on such a page then asks for
        // confirmation.
        Shadows.shadowOf(reader).clickMenuItem(R.id.action_toggle_note);
        AlertDialog note = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) Shadows.shadowOf(note).getView()).setText("المجموعة الشمسية");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        Shadows.shadowOf(reader).clickMenuItem(R.id.action_toggle_bookmarks);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Declining the confirmation keeps the note and its mark.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(300);
        assertEquals(R.drawable.ic_filled_bookmark, iconOf(reader, R.id.action_toggle_bookmarks));

        // Confirming deletes the note, reports it with a toast and clears the icon.
        Shadows.shadowOf(reader).clickMenuItem(R.id.action_toggle_bookmarks);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        assertEquals(reader.getString(R.string.toast_note_deleted_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ab_bookmark, iconOf(reader, R.id.action_toggle_bookmarks));
    }

    // ---- helpers ----

    /** Gives the user the book on the server, then taps it in the library tab and follows it to the reader. */
    static ReaderActivity openFromLibrary(MainActivity main) throws IOException {
        ReaderTest.tapInLibrary(main, BOOK_ID, BOOK);
        ReaderActivity reader = ReaderTest.followToReader();
        // Waits for a drawn page, not just the activity, so callers can use shownPage and turn at
        // once.
        AppDriver.waitFor("the first page drawn", () -> shownPage(reader) > 0, 10000);
        return reader;
    }

    // The cast fails if another fragment fills the container; a missing fragment comes back as
    // null, which shownPage handles.
    static PdfReaderFragment pdf(ReaderActivity reader) {
        return (PdfReaderFragment) reader.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Turns to the next (+1) or previous (-1) page, as a swipe does: the next page lies to the left. */
    static void turn(ReaderActivity reader, int step) {
        ViewPager pager = pdf(reader).pageView;
        // Indices run opposite to pages: page p sits at index PAGES - p, so a step of +1 lowers
        // the index, e.g. page 1 at 95 turns to page 2 at 94. Smooth scrolling is off, so the new
        // item is placed at once.
        pager.setCurrentItem(pager.getCurrentItem() - step, false);
        AppDriver.idle(300);
        // A nonzero reading only proves that some page is drawn; callers assert which one.
        AppDriver.waitFor("the page drawn", () -> shownPage(reader) > 0, 10000);
    }

    /**
     * The number of the page on screen, read from its picture: the bar along the page's foot
     * fills page/pages of its width (stubserver.Pdf). 0 while nothing is drawn.
     */
    static int shownPage(ReaderActivity reader) {
        PdfReaderFragment pdf = pdf(reader);
        // A missing fragment or pager means the reader is not laid out yet, which reads as no
        // page.
        if (pdf == null || pdf.pageView == null) return 0;
        ViewGroup pager = pdf.pageView;
        // The pager also keeps neighbouring pages as children; only the child whose left edge
        // equals the scroll offset is the one on screen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            Drawable drawable = ((ImageView) child).getDrawable();
            // A child still waiting for its bitmap holds another drawable or none and is skipped.
            if (child.getLeft() != pager.getScrollX() || !(drawable instanceof BitmapDrawable)) continue;
            Bitmap page = ((BitmapDrawable) drawable).getBitmap();
            // the bar's middle row, from the top of the picture
            int y = Math.round(page.getHeight() * (1 - (40 + 15) / 595f));
            int filled = 0;
            for (int x = 0; x < page.getWidth(); x++) {
                // A pixel counts as bar when its red channel is below half, so the white the
                // renderer fills behind the page never counts.
                if (Color.red(page.getPixel(x, y)) < 128) filled++;
            }
            // The filled share of the width times the page count gives the number, e.g. 30 dark
            // pixels across 960 gives round(30 × 96 / 960) = 3.
            return Math.round((float) filled * PAGES / page.getWidth());
        }
        // No child is both in view and drawn.
        return 0;
    }

    /** The resource the toolbar's menu item icon was made from. */
    static int iconOf(ReaderActivity reader, int item) {
        Toolbar toolbar = reader.findViewById(R.id.toolbar);
        // findItem gives null for an id that is not in the menu, and getIcon then throws.
        Drawable icon = toolbar.getMenu().findItem(item).getIcon();
        assertNotNull(icon);
        // Robolectric's drawable shadow keeps the resource id the icon was inflated from, so the
        // filled and outline bookmarks compare as ints.
        return Shadows.shadowOf(icon).getCreatedFromResId();
    }
}
