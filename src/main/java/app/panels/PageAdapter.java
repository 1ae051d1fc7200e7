/*
 * Supplies reader page fragments for a pager over a fixed, very large item range, filling each one
 * from the paginated BookData when its item falls inside the paginated range and with empty
 * defaults otherwise. The constructor prepares a title TextView whose paint and line spacing later
 * feed page measurement. reloadFromPage starts loader 200 with ReaderLoaderCallbacks, which stores
 * each result in bookInfo. Theme, justification and font changes update the live fragments kept in
 * fragments, and a font change also triggers a reload. Text offsets and pager items are converted
 * through bookInfo.positions and the table of contents, and pendingHighlight carries one note
 * offset until the page that contains it is bound.
 */
package app.panels;

import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.book.BookArchive;
import app.book.BookData;
import app.book.PageIndex;
import app.pdf.EpubReaderFragment;
import app.pdf.LoadingCallbacks;
import app.pdf.ReaderPageFragment;
import app.reader.paging.PageConfig;
import app.reader.paging.PageParams;
import app.reader.paging.PageResult;
import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.IxtaraFileInfo;
import model.Chapter;
import model.DisplayDimens;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

// Classe que extende o ViewerPagerAdapter para a aplicação.
// Esta classe gerencia a criação e atualização das views de página,
// incluindo a configuração de temas, justificação de texto e marcadores.
// A classe também se comunica com o EpubReaderFragment e o ViewHolder para
// atualizar o estado da interface do usuário e do leitor.

/**
 * Orchestrates page fragment lifecycle, theming config, justification state
 * and pending highlights.
 */
public final class PageAdapter extends ViewerPagerAdapter {

    /**
     * Cleared by reloadFromPage and set again by ReaderLoaderCallbacks once a result has
     * re-attached the pager.
     */
    public boolean loading;
    /**
     * Rebuilt in ReaderLoaderCallbacks.onCreateLoader from the title paint at the start of each
     * load.
     */
    public PageParams paint;
    /**
     * Text offset of the most recently bound page, moved past any skipped leading whitespace;
     * bindPage overwrites it, so it reflects the last page bound rather than the visible item.
     */
    public int pageOffset;
    /**
     * Set by bindPage: -1 when the offset lies past every entry of bookInfo.pageOffsets, 0 when
     * that table is absent.
     */
    public int pageNumber;
    public String pageLabel;
    /**
     * reloadFromPage stores its argument here and onCreateLoader passes it to PageLoader;
     * ReaderLoaderCallbacks also assigns the reader fragment's readingPosition text offset to it.
     */
    public int currentPage;
    public EpubReaderFragment fragmentHost;
    public final FragmentActivity activity;
    public final String bookPath;
    public LoadingCallbacks viewHolder;
    public final String bookTitle;
    public final boolean showNotes;
    /**
     * Null until the first loader result; bindPage, getChapterAt and getChapterIndexAt read it
     * without a null check, so they expect a result to be present.
     */
    public BookData bookInfo;
    public final PageConfig pageMeasurer;
    public final boolean nightMode;
    /**
     * List of NotesAndMarks that bindPage filters for each page, so changes to it appear when a
     * page is next bound.
     */
    public final ArrayList marks;
    public final int viewWidth;
    public final int viewHeight;
    public final LoaderManager loaderManager;
    /**
     * The shared DisplayDimens instance, handed to every fragment as layoutMetrics.
     */
    public final DisplayDimens colorPalette;
    /**
     * -1 means none; otherwise a text offset that bindPage hands to the first bound page
     * containing it and then clears.
     */
    public int pendingHighlight;


    public PageAdapter(String bookPath, int currentPage, ArrayList marks, int viewWidth, int viewHeight, FragmentActivity activity, LoaderManager lm, boolean nightMode, String bookTitle, boolean showNotes) {
        super(activity);
        this.pendingHighlight = -1;
        this.bookPath = bookPath;
        this.bookTitle = bookTitle;
        this.showNotes = showNotes;
        this.currentPage = currentPage;
        this.marks = marks;
        this.loaderManager = lm;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.activity = activity;

        // DisplayDimens is built once from the first activity's display metrics and kept in its
        // static instance; later adapters reuse it even if their metrics differ.
        DisplayMetrics sm = activity.getResources().getDisplayMetrics();
        if (DisplayDimens.instance == null) {
            DisplayDimens.instance = new DisplayDimens(sm);
        }
        this.colorPalette = DisplayDimens.instance;

        // Not added to a layout here; its configured paint is what onCreateLoader wraps in
        // PageParams, so the typeface, size and spacing set on it decide where pages break.
        title = new TextView(activity);
        IxtaraFileInfo info = BookArchive.getBookInfo(bookPath);
        // Books whose info language is "ar" after trimming use the font's main typeface; every
        // other book, including one with no info, uses the English typeface.
        if (info != null && info.language.trim().equals("ar")) {
            title.setTypeface(font.getTypeface());
        } else {
            title.setTypeface(font.getEnTypeface());
        }
        // lineSpacing indexes the font's multiplier table, so it must stay within
        // getLineSpaceMultiplier().
        title.setLineSpacing(0.0f, font.getLineSpaceMultiplier()[lineSpacing]);
        title.setTextSize(fontSize);
        title.getPaint().setAntiAlias(true);
        title.getPaint().setLinearText(true);
        title.getPaint().setSubpixelText(true);

        this.nightMode = nightMode;

        this.pageMeasurer = new PageConfig(activity, viewWidth, viewHeight, bookPath);
    }

    /**
     * Notifies the pager, then updates fragments already created; only those whose text view
     * exists get their text, background, time and progress views recoloured, the rest just receive
     * the new readerColors.
     */
    public final void setColors(ReaderColors colors) {
        this.colors = colors;
        notifyDataSetChanged();

        for (int i = 0; i < fragments.size(); ++i) {
            int k = fragments.keyAt(i);
            ReaderPageFragment v = (ReaderPageFragment) fragments.get(k);
            v.readerColors = colors;
            if (v.mainTextView != null) {
                v.mainTextView.setTextColor(colors.getForegroundColor());
                v.pageRoot.setBackgroundResource(v.readerColors.getBackgroundDrawable(v.showBorder));
                v.timeTextView.setTextColor(v.readerColors.getForegroundLightColor());
                v.progressTextView.setTextColor(v.readerColors.getForegroundLightColor());
            }
        }
    }

    @Override
    public final int getItemCount() {
        // Fixed count, independent of the book's length; items outside the paginated range get
        // empty fragments from createPageFragment.
        return 1000001;
    }

    @Override
    public final Fragment createFragment(int page) {
        // Each fragment is stored in fragments under its item index so setColors,
        // setHighlightsVisible and hasBookmark can reach it later.
        ReaderPageFragment fragment = this.createPageFragment(page);
        fragment.readerHost = this.fragmentHost;
        fragment.pageHost = this.adapter;
        this.fragments.put(page, fragment);
        return fragment;
    }

    /**
     * Creates a page fragment. When the requested page lies in the already paginated
     * range, the fragment is bound with its page text, progress labels and notes;
     * otherwise it is initialized with empty defaults.
     */
    public final ReaderPageFragment createPageFragment(final int page) {
        final ReaderPageFragment fragment = new ReaderPageFragment();
        // A pageCount of 0 means nothing is paginated yet, so every item falls through to the
        // empty defaults.
        if (bookInfo != null && bookInfo.positions.pageCount != 0) {
            int chapterStartOffset; // First page of the first paginated chapter.
            PageIndex pageIndex = bookInfo.positions;

            // Finds the first chapter already paginated and takes its starting item; if none is,
            // the anchor chapter's offset is used. Example: chapters {null, X, Y} with
            // chapterOffsets {0, 40, 95} gives 40.
            int chapterIndex = 0;
            do {
                int[] chapterOffsets = pageIndex.chapterOffsets;
                if (chapterIndex >= chapterOffsets.length) {
                    chapterStartOffset = chapterOffsets[pageIndex.anchorIndex];
                    break;
                }

                if (pageIndex.chapters[chapterIndex] == null) {
                    ++chapterIndex;
                } else {
                    chapterStartOffset = chapterOffsets[chapterIndex];
                    break;
                }
            } while (true);

            // Items from that start up to pageCount + 1 inclusive are bound; with start 40 and
            // pageCount 200, items 40 through 201 qualify.
            if (page >= chapterStartOffset && page <= (bookInfo == null ? 0 : 1 + bookInfo.positions.pageCount)) {
                // run() executes bindPage on the calling thread, so the fragment is fully bound
                // before it is returned.
                new Thread(() -> {
                    bindPage(page, fragment);
                }).run();
                return fragment;
            }
        }

        // Empty-page defaults: pagePosition -1 makes hasBookmark report false for this fragment,
        // while the theme fields match the bound case so a blank page still uses the current font
        // and colours.
        LinkedList list = new LinkedList();
        fragment.mainText = "";
        fragment.textOffset = 0;
        fragment.pagePosition = -1;
        fragment.isLastPage = false;
        fragment.progressText = "";
        fragment.timeText = "";
        fragment.font = font;
        fragment.textSize = fontSize;
        fragment.lineSpacingIndex = lineSpacing;
        fragment.isJustified = paginated;
        fragment.readerColors = colors;
        fragment.layoutMetrics = colorPalette;
        fragment.textSource = bookPath;
        fragment.mainTextWidth = viewWidth;
        fragment.isArabic = showNotes;
        fragment.notesAndMarks = list;
        fragment.bookTitle = bookTitle;
        fragment.showBorder = nightMode;
        fragment.backgroundPaint.setColor(colors.getBackgroundColor());
        fragment.backgroundPaint.setStyle(Paint.Style.FILL);
        return fragment;
    }

    /**
     * Binds page text, progress labels, notes and theme to the page fragment.
     */
    public final void bindPage(int page, ReaderPageFragment fragment) {
        // Determine if this is the last page and calculate pageOffset
        PageIndex positions = bookInfo.positions;
        // A page is last when its index within the last chapter equals that chapter's pageOffsets
        // length minus 2; with the chapter starting at item 90 and 12 offsets, item 100 is last.
        // If the last chapter is not yet paginated, no page is marked last.
        PageResult lastChapter = positions.chapters[positions.chapters.length - 1];
        boolean isLast = false;
        if (lastChapter != null) {
            int lastChapterOffset = positions.chapterOffsets[positions.chapterOffsets.length - 1];
            isLast = page - lastChapterOffset == lastChapter.pageOffsets.length - 2;
        }

        // Calculate page number and format time and progress text
        pageOffset = positions.getPageOffset(page);
        int number;
        // The page number is the 1-based index of the first bookInfo.pageOffsets entry at or after
        // pageOffset; entries {0, 500, 1200} and offset 700 give 3. Past the last entry gives -1,
        // which leaves the label empty; a missing table gives 0.
        findPageNumber:
        {
            int[] pageOffsets;
            if (bookInfo != null && (pageOffsets = bookInfo.pageOffsets) != null) {
                for (int i = 0; i < pageOffsets.length; ++i) {
                    if (pageOffset <= pageOffsets[i]) {
                        number = i + 1;
                        break findPageNumber;
                    }
                }
                number = -1;
            } else {
                number = 0;
            }
        }
        pageNumber = number;
        String time = pageNumber == -1 ? "" : activity.getString(R.string.page) + " " + pageNumber;
        // The page's start offset as a truncated percentage of the book length, so 2500 of 10000
        // gives 25%; the last page always shows 100%.
        int percent = (int) ((float) pageOffset / bookInfo.fileInfo.length * 100.0f);
        String progress = isLast ? "100%" : (percent + "%");

        // Trim whitespace from the beginning of text
        CharSequence text = bookInfo.positions.getPageText(page);
        // Leading spaces and newlines are skipped and pageOffset is advanced by the same count, so
        // textOffset and mark matching refer to the first visible character. The loop stops one
        // short of the end: "  \nA" skips 3, and an all-blank page keeps its final character.
        if (text.length() > 0) {
            int textLength = text.length();

            char first = text.charAt(0);
            int skipped = 0;

            while (skipped < textLength - 1 && (first == 32 || first == 10)) {
                ++skipped;
                first = text.charAt(skipped);
            }

            if (skipped != 0) {
                text = text.subSequence(skipped, textLength);
                pageOffset += skipped;
            }
        }

        // Collect the user's notes and marks on this page
        LinkedList notesAndmarks = new LinkedList();
        int length = text.length();

        // A mark belongs to this page when its start or its end lies in [pageOffset, pageOffset +
        // length); a page at 1000 with 300 characters takes a mark running from 1250 to 1400.
        for (int i = 0; i < marks.size(); ++i) {
            NotesAndMarks _m = (NotesAndMarks) marks.get(i);
            if ((_m.getFromOffset() >= pageOffset && _m.getFromOffset() < (pageOffset + length))
                    ||
                    (_m.getToOffset() >= pageOffset && _m.getToOffset() < (pageOffset + length))) {
                notesAndmarks.add(_m);
            }
        }

        // Pass data to the page fragment
        fragment.mainText = text;
        // Sets the same fields as the empty-page defaults in createPageFragment; a field added to
        // one list must also be added to the other.
        fragment.textOffset = pageOffset;
        fragment.pagePosition = page;
        fragment.isLastPage = isLast;
        fragment.progressText = progress;
        fragment.timeText = time;
        fragment.font = font;
        fragment.textSize = fontSize;
        fragment.lineSpacingIndex = lineSpacing;
        fragment.isJustified = paginated;
        fragment.readerColors = colors;
        fragment.layoutMetrics = colorPalette;
        fragment.textSource = bookPath;
        fragment.mainTextWidth = viewWidth;
        fragment.isArabic = showNotes;
        fragment.notesAndMarks = notesAndmarks;
        fragment.bookTitle = bookTitle;
        fragment.showBorder = nightMode;
        fragment.backgroundPaint.setColor(colors.getBackgroundColor());
        fragment.backgroundPaint.setStyle(Paint.Style.FILL);

        // If pending note position is within current page, apply immediately
        if (pendingHighlight != -1 && pendingHighlight >= pageOffset && pendingHighlight < (pageOffset + length)) {
            // The pending note offset goes to the fragment; if its text view already exists the
            // span is added at once to the justified layout text or to plain text. Clearing it
            // afterwards keeps any other page from receiving it.
            fragment.pendingNotePosition = pendingHighlight;

            if (fragment.pendingNotePosition != -1 && fragment.mainTextView != null) {
                SpannableStringBuilder _text = fragment.isJustified ? fragment.pageLayout.justifiedText : new SpannableStringBuilder(fragment.mainText);
                fragment.addPendingNoteSpan(_text);
            }
            pendingHighlight = -1;
        }
    }

    // Returns the adapter page that holds the given text offset,
    // or -1 if that chapter is not paginated yet.
    public final int getPageOfOffset(int offset) {
        // Returns -1 before any result exists.
        if (bookInfo == null) {
            return -1;
        }

        Chapter[] toc = bookInfo.toc;
        int c = -1;
        int i = 1;

        // Finds the last chapter whose startOffset is at or before offset, scanning from index 1;
        // starts {0, 1000, 3000} and offset 1500 give chapter 1 with in-chapter offset 500, 5000
        // gives chapter 2, and anything before toc[1] gives chapter 0.
        while (true) {
            if (i >= toc.length) {
                break;
            }

            Chapter chapter = toc[i];
            if (offset < chapter.startOffset) {
                c = i - 1;
                break;
            }
            ++i;
        }

        if (c == -1) {
            c = toc.length - 1;
        }

        PageIndex pageIndex = bookInfo.positions;
        // A chapter not yet paginated has no page table, so the caller gets -1.
        if (pageIndex.chapters[c] == null) {
            return -1;
        } else {
            return pageIndex.getPageNumber(c, offset - toc[c].startOffset);
        }
    }

    // Public interface
    public final boolean hasBookmark(int page) {
        // The stored fragment must be bound to this same item; empty fragments carry pagePosition
        // -1 and report no bookmark. Only marks whose type is 1 count.
        ReaderPageFragment fragment = (ReaderPageFragment) this.fragments.get(page);
        boolean b = false;
        if (fragment != null && page == fragment.pagePosition) {
            Iterator iterator = fragment.notesAndMarks.iterator();

            while (iterator.hasNext()) {
                NotesAndMarks _m = (NotesAndMarks) iterator.next();
                if (_m.getType() == 1) {
                    b = true;
                    break;
                }
            }
        }

        return b;
    }

    // Public interface
    public final Chapter getChapterAt(int page) {
        int c_num = this.getChapterIndexAt(page);
        return this.bookInfo.toc[c_num];
    }

    // Public interface
    public final int getChapterIndexAt(int page) {
        // Returns the last chapter whose startOffset is at or below the argument, or the last
        // chapter when no later start exceeds it.
        Chapter[] toc = this.bookInfo.toc;

        for (int i = 1; i < toc.length; ++i) {
            if (toc[i].startOffset > page) {
                return i - 1;
            }
        }
        return toc.length - 1;
    }

    public final int getPageOffset(int page) {
        // Returns 0 before loading or while nothing is paginated, so it can be called at any time.
        if (bookInfo != null && bookInfo.positions != null) {
            return bookInfo.positions.pageCount == 0 ? 0 : bookInfo.positions.getPageOffset(page);
        } else {
            return 0;
        }
    }

    // Public interface
    public final void reloadFromPage(int page) {
        // Does nothing until a first book result exists.
        if (bookInfo == null) {
            return;
        }
        currentPage = page;
        // Clearing loading sends the next result down the re-attach branch of
        // ReaderLoaderCallbacks, which resets the pager and moves it back to the reading position.
        loading = false;
        // The old loader is destroyed first; otherwise initLoader would reuse the existing loader
        // with id 200 and ignore the new bundle and callbacks.
        loaderManager.destroyLoader(200);
        LoadingCallbacks viewHolder = this.viewHolder;
        if (viewHolder != null) {
            // Slider and pager stay disabled until results arrive; ReaderLoaderCallbacks enables
            // the pager on the next result and the slider once every chapter is paginated.
            viewHolder.fragment.pageSlider.setEnabled(false);
            viewHolder.fragment.progressBar.setShowCircle(true);
            viewHolder.fragment.pager.setEnabled(false);
        }

        Bundle bundle = new Bundle();
        // Mode 1 makes onCreateLoader pass the current bookInfo to PageLoader instead of starting
        // without book data.
        bundle.putInt("extra_loading_mode", 1);
        loaderManager.initLoader(200, bundle, new ReaderLoaderCallbacks(this));
    }

    // Public interface
    public final void setHighlightsVisible(boolean show) {
        // The flag drives justification. Each live fragment with a text view rebuilds its text
        // from the justified layout, when on and a layout exists, or from plain mainText, then
        // reapplies mark spans, any pending note span and image spans before handing it over.
        paginated = show;
        notifyDataSetChanged();

        paginated = show;

        for (int i = 0; i < fragments.size(); ++i) {
            int k = fragments.keyAt(i);
            ReaderPageFragment v = (ReaderPageFragment) fragments.get(k);
            if (v != null) {
                v.isJustified = show;
                if (v.mainTextView != null) {
                    SpannableStringBuilder text = show && v.pageLayout != null ? v.pageLayout.justifiedText : new SpannableStringBuilder(v.mainText);
                    if (v.notesAndMarks != null && v.notesAndMarks.size() > 0) {
                        v.applyHighlightSpans(text);
                    }
                    if (v.pendingNotePosition != -1) {
                        v.addPendingNoteSpan(text);
                    }
                    v.resolveImageSpans(text);
                    v.onPageTextReady(text);
                }
            }
        }
    }

    // Public interface
    public final void setFont(int index, Font font) {
        // Updates the title paint that drives measurement, then re-paginates through
        // reloadFromPage with index as the new currentPage, because page breaks depend on
        // typeface, spacing and size.
        this.font = font;
        IxtaraFileInfo info = BookArchive.getBookInfo(bookPath);
        title.setTypeface(info != null && info.language.trim().equals("ar") ? font.getTypeface() : font.getEnTypeface());
        title.setLineSpacing(0.0f, this.font.getLineSpaceMultiplier()[lineSpacing]);
        title.setTextSize(fontSize);

        // if api >= 29
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below API 29 this call does not exist, so the title keeps its default justification
            // there.
            title.setJustificationMode(paginated ? Layout.JUSTIFICATION_MODE_INTER_WORD : 0);
        }

        reloadFromPage(index);
    }
}
