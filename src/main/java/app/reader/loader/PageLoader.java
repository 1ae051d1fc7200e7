/*
 * Loads a book on a background thread through AsyncTaskLoader, and loadInBackground picks its path
 * from whether previousPage and currentPage are set. A first load reads the chapter list from the
 * archive, finds the chapter holding position, paginates it and keeps the result in currentPage.
 * Later runs fill the chapter slots still empty in currentPage.positions, one chapter per pass,
 * until enough pages exist or canceled is set. When previousPage is given, its stored chapter
 * texts are laid out again with the current params instead of being read from the archive, and
 * buildPageText turns one chapter's text and spans JSON into styled text.
 */
package app.reader.loader;

import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import co.ixtara.reader.api.IxtaraFileInfo;

import app.book.BookArchive;
import app.book.BookData;
import app.book.PageIndex;

import app.reader.paging.PageConfig;
import app.reader.paging.PageParams;
import app.reader.paging.PageResult;
import app.reader.paging.Paginator;

import model.Chapter;

import view.PageView;

import span.ImageLineSpacingSpan;
import span.ParagraphStartSpan;

import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Background loader that reads book chapters from a zip archive and paginates them.
 * Chapter spans are read differently for format versions below 10 and from 10 on.
 */
public final class PageLoader extends AsyncTaskLoader<BookData> {

    // blank-line paragraph breaks
    public static final Pattern paragraphPattern = Pattern.compile("\n\n");

    /**
     * Layout settings for every paginate call; lineSpacing also goes into the image spans that
     * buildPageText adds.
     */
    public final PageParams params;
    /**
     * Passed to PageView.parseSpans when a chapter's spans JSON is turned into styled text.
     */
    public final PageConfig config;
    /**
     * When non-null, loadInBackground takes the loadFromPrevious or loadNextPage path, which reuse
     * its chapter texts.
     */
    public final BookData previousPage;
    public final String filePath;
    public final String sourceId;
    /**
     * Character offset from the start of the book, compared against Chapter.startOffset; zero or
     * less means no saved position.
     */
    public final int position;

    /**
     * Null until the first load finishes; later runs on the same loader extend this object instead
     * of starting over.
     */
    public BookData currentPage;
    /**
     * Set by cancelLoadInBackground and onCanceled and checked before each further chapter is
     * paginated, so a running load stops at the next chapter boundary.
     */
    public volatile boolean canceled = false;

    public PageLoader(FragmentActivity activity, BookData previousPage, String filePath, int position, PageParams params, PageConfig config, String sourceId) {
        super(activity);
        this.previousPage = previousPage;
        this.filePath = filePath;
        this.position = position;
        this.params = params;
        this.config = config;
        this.sourceId = sourceId;
    }


    /**
     * Reads the file header, resolves the target chapter from the saved position,
     * and builds a paginated BookData for that chapter.
     *
     * @param sourceId key handed to {@link BookArchive#setKey}
     */
    public BookData loadFromSource(final String sourceId) {
        // The key is set before the header and chapter list are read; buildPageText sets it again
        // before each chapter read.
        BookArchive.setKey(sourceId);
        IxtaraFileInfo fileInfo = BookArchive.getBookInfo(filePath);

        Chapter[] chapters = BookArchive.loadChapters(filePath);
        if (chapters == null) return null;

        int target_ch = position;
        if (position <= 0) {
            // With no saved position, the header's startChapter is used, raised to at least 1.
            target_ch = Math.max(fileInfo.startChapter, 1);
        } else {
            // Chapter numbers are 1-based: l stops at the first chapter index whose start lies
            // after position, so chapter l holds it. With start offsets 0, 100, 250 and position
            // 150, l stops at 2 and off becomes 50; a position past the last start leaves l at
            // chapters.length, the last chapter.
            int l = 1;
            for (; l < chapters.length; l++)
                if (position < chapters[l].startOffset) {
                    target_ch = l;
                    break;
                }
            if (l == chapters.length) target_ch = l;
        }
        final SpannableStringBuilder txt = buildPageText(fileInfo, target_ch);
        Chapter targetCh = chapters[target_ch - 1];
        // Paginator splits the text near off, so a page begins just after the first space found
        // from off - 1 onward.
        int off = position > 0 ? position - targetCh.startOffset : 0;
        final PageResult result =
                Paginator.paginate(txt, target_ch, targetCh.startOffset, off, this.params);

        currentPage = new BookData(
                filePath,
                fileInfo,
                chapters,
                result);
        // pIdx is the page showing the saved position; with five or fewer pages left, more
        // chapters load until the count passes pIdx + 6, e.g. pIdx 3 and pageCount 8 load until
        // more than 9 pages exist.
        final int pIdx = currentPage.positions.getPageNumber(target_ch - 1, off);
        boolean condition = (currentPage.positions.pageCount - pIdx) <= 5;
        if (condition)
            loadPage(pIdx + 6);
        // A new BookData built from currentPage is returned, not currentPage itself, which later
        // runs keep extending.
        return new BookData(currentPage);

    }
    /**
     * Loads and paginates only if it's required for the given {@code page} to be displayed.
     *
     * @param page the target page to display (Integer.MAX_VALUE means paginate all pages, if not loaded yet)
     * @return the updated current page or null if canceled
     */
    public BookData loadNextPage(int page) {
        // Each pass of the outer loop looks for an empty chapter slot, fills one and restarts the
        // scan; once no slot is empty, currentPage is returned.
        PageIndex pi = currentPage.positions;
        nextChapter:
        while (true) {
            for (final PageResult i : pi.chapters)
                if (i == null) {
                    if (canceled) return null;
                    // Enough pages already exist for the requested page; Integer.MAX_VALUE never
                    // stops here, so all missing chapters get filled.
                    if (pi.pageCount > page) return currentPage;
                    final int targetChapter = pi.getMissingChapter();
                    if (targetChapter == -1) return currentPage;
                    // previousPage's stored text for this chapter is laid out again with the
                    // current params; only a slot that is empty there too is read from the
                    // archive.
                    final PageResult previousChapter = previousPage.positions.chapters[targetChapter - 1];
                    final PageResult pageResult = previousChapter == null ?
                            Paginator.paginate(buildPageText(currentPage.fileInfo, targetChapter),
                                    targetChapter, currentPage.toc[targetChapter - 1].startOffset, 0, params) :
                            Paginator.paginate(previousChapter.text, previousChapter.chapterIndex,
                                    previousChapter.offset, 0, params);
                    // An unreadable chapter is laid out as an empty one, so the scan moves past it.
                    pi.setChapter(pageResult != null ? pageResult : Paginator.paginate(new SpannableStringBuilder("\n"),
                            targetChapter, currentPage.toc[targetChapter - 1].startOffset, 0, params));
                    continue nextChapter;
                }
            return currentPage;
        }
    }
    @Override
    public BookData loadInBackground() {
        try {
            // Reset so that a cancel from an earlier run does not stop this one at its first
            // chapter check.
            canceled = false;
            BookData data;
            // Without previousPage, the first run loads from the archive and later runs paginate
            // the remaining chapters; with it, the first run rebuilds from previousPage and later
            // runs fill the rest from its texts.
            if (previousPage == null) {
                if (currentPage == null) {
                    return loadFromSource(sourceId);
                } else {
                    data = loadPage(Integer.MAX_VALUE);   // paginate the remaining chapters
                    if (data != null)
                        return new BookData(data);
                }
            } else if (currentPage == null) { // read from previousPage
                return loadFromPrevious();
            } else {
                data = loadNextPage(Integer.MAX_VALUE);
                if (data != null)
                    return new BookData(data);
            }
        } catch (Exception ignored) {
            // Any exception in a load path yields null for this run.
            return null;
        }
        return null;
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        this.canceled = true;
    }

    @Override
    public void onCanceled(BookData data) {
        super.onCanceled(data);
        this.canceled = true;
    }

    @Override
    public void onStartLoading() {
        // Every start triggers a new background load instead of delivering an earlier result.
        forceLoad();
    }
    /**
     * Loads and paginates only if it's required for the given {@code page} to be displayed.
     *
     * @param page the target page to display (Integer.MAX_VALUE means paginate all pages, if not loaded yet)
     * @return the updated current page or null if canceled
     */
    public BookData loadPage(int page) {
        // Reads every missing chapter from the archive. A chapter whose text or spans are missing
        // paginates to null and is laid out as an empty chapter.
        final IxtaraFileInfo fileInfo = currentPage.fileInfo;
        final Chapter[] chapters = currentPage.toc;
        PageIndex pi = currentPage.positions;

        nextChapter:
        while (true) {
            for (final PageResult i : pi.chapters)
                if (i == null) {
                    if (canceled) return null;
                    // Same stop rules as loadNextPage: a cancel returns null, and enough pages or
                    // no missing chapter return currentPage.
                    if (pi.pageCount > page) return currentPage;
                    final int targetChapter = pi.getMissingChapter();
                    if (targetChapter == -1) return currentPage;
                    final PageResult pageResult =
                            Paginator.paginate(buildPageText(fileInfo, targetChapter),
                                    targetChapter, chapters[targetChapter - 1].startOffset, 0, params);
                    pi.setChapter(pageResult != null ? pageResult : Paginator.paginate(new SpannableStringBuilder("\n"),
                            targetChapter, chapters[targetChapter - 1].startOffset, 0, params));
                    // Restart the scan from the first slot after setChapter has filled one.
                    continue nextChapter;
                }
            return currentPage;
        }
    }

    /**
     * Builds book data from the previously loaded book data, re-paginating the
     * chapter that holds the saved position.
     */
    public BookData loadFromPrevious() {
        final IxtaraFileInfo fileInfo = this.previousPage.fileInfo;
        final Chapter[] chapters = this.previousPage.toc;
        final PageIndex pi = this.previousPage.positions;
        // Same chapter search as loadFromSource, but a missing position starts at chapter 1, not
        // the header's startChapter.
        int target_ch = position;
        if (position <= 0) {
            target_ch = 1;
        } else {
            int l = 1;
            for (; l < chapters.length; l++)
                if (position < chapters[l].startOffset) {
                    target_ch = l;
                    break;
                }
            if (l == chapters.length)
                target_ch = l;
        }

        PageResult pr = pi.chapters[target_ch - 1];
        // pr.offset is the chapter's start offset in the book, so prevStart is the position inside
        // the chapter; position 150 in a chapter starting at 100 gives 50.
        final int prevStart = position - pr.offset;
        pr = Paginator.paginate(pr.text, pr.chapterIndex, pr.offset, prevStart, params);

        // The pageOffsets and zipIndex of previousPage are carried over unchanged.
        currentPage = new BookData(
                fileInfo,
                chapters,
                pr,
                this.previousPage.pageOffsets,
                this.previousPage.zipIndex
        );
        // Same look-ahead as loadFromSource, but the following chapters come from previousPage
        // texts through loadNextPage.
        final int pageIdx = currentPage.positions.getPageNumber(target_ch - 1, prevStart);
        boolean condition = (currentPage.positions.pageCount - pageIdx) <= 5;
        if (condition)
            loadNextPage( pageIdx + 6);

        // Unlike loadFromSource, currentPage itself is returned.
        return currentPage;
    }


    /**
     * Returns null when the chapter text or its .spans zip entry cannot be read; otherwise it
     * returns styled text that always ends in a newline.
     */
    public SpannableStringBuilder buildPageText(final IxtaraFileInfo fileInfo, final int target_ch) {
        SpannableStringBuilder result_text;
        // The two branches differ only in how the .spans entry bytes are decoded: used as read
        // below format 10, passed through decryptInflate from 10 on.
        if (fileInfo.formatVersion < 10) {
            BookArchive.setKey(sourceId);
            String txt = BookArchive.readChapterText(filePath, target_ch);
            File barFile = new File(filePath);
            String spansJson = null;
            // A missing file, failed zip open or failed entry read leaves spansJson null, so the
            // method returns null.
            if (barFile.exists()) {
                try {
                    ZipFile zf = new ZipFile(barFile);
                    try {
                        ZipEntry e = zf.getEntry(BookArchive.chapterPath(target_ch) + ".spans");
                        if (e != null) {
                            InputStream is = zf.getInputStream(e);
                            byte[] raw = BookArchive.readStream(is);
                            spansJson = new String(raw, "utf8");
                        }
                    } catch (Exception e) {
                        // spans not available
                        spansJson = null;
                    }
                    zf.close();
                } catch (Exception e) {
                    spansJson = null;
                }
            }
            if (txt == null || spansJson == null) return null;
            result_text = PageView.parseSpans(txt, spansJson,
                    config);
        } else {
            BookArchive.setKey(sourceId);
            String txt = BookArchive.readChapterText(filePath, target_ch);
            File barFile = new File(filePath);
            String spansJson = null;
            if (barFile.exists()) {
                try {
                    ZipFile zf = new ZipFile(barFile);
                    try {
                        ZipEntry e = zf.getEntry(BookArchive.chapterPath(target_ch) + ".spans");
                        if (e != null) {
                            InputStream is = zf.getInputStream(e);
                            byte[] raw = BookArchive.decryptInflate(is);
                            spansJson = new String(raw, "utf8");
                        }
                    } catch (Exception e) {
                        // spans not available
                        spansJson = null;
                    }
                    zf.close();
                } catch (Exception e) {
                    spansJson = null;
                }
            }
            if (txt == null || spansJson == null) return null;
            result_text = PageView.parseSpans(txt, spansJson,
                    config);
        }
        // Each image gets the page line spacing and centered alignment over exactly its own range.
        ImageSpan[] sp = result_text.getSpans(0, result_text.length(), ImageSpan.class);
        if (sp != null) {
            for (ImageSpan i : sp) {
                int s = result_text.getSpanStart(i);
                int e = result_text.getSpanEnd(i);
                result_text.setSpan(new ImageLineSpacingSpan(params.lineSpacing), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result_text.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // For "a\n\nb" the match starts at 1, so ParagraphStartSpan covers index 2; matches do not
        // overlap, so "\n\n\n\n" gets two marks and "\n\n\n" one.
        Matcher matcher = paragraphPattern.matcher(result_text.toString());
        while (matcher.find()) {
            // mark the second newline of each blank-line break
            int i = matcher.start();
            result_text.setSpan(new ParagraphStartSpan(), i + 1, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // This keeps a final newline in place, and empty text becomes a single newline.
        if (result_text.length() == 0 || result_text.charAt(result_text.length() - 1) != '\n') {
            result_text.append('\n'); // tail
        }
        return result_text;
    }

}
