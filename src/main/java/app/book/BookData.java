/*
 * Bundles what the reader keeps about one opened book: its chapter list, file info, page offsets,
 * a map loaded from the book's zip archive, a PageIndex built from the chapters and page results,
 * and a cache map. Each of the three constructors assigns every final field, so an instance is
 * complete once built.
 */
package app.book;

import co.ixtara.reader.api.IxtaraFileInfo;

import app.reader.paging.PageResult;
import model.Chapter;

import java.io.File;
import java.util.HashMap;
import java.util.zip.ZipFile;

public final class BookData {

    public final Chapter[] toc;

    public final IxtaraFileInfo fileInfo;

    public final int[] pageOffsets;

    public final HashMap zipIndex;

    public final PageIndex positions;

    public final HashMap cache;

    public BookData(IxtaraFileInfo fileInfo, Chapter[] toc, PageResult pageResult, int[] pageNumbers, HashMap zipIndex) {
        this.fileInfo = fileInfo;
        this.toc = toc;
        this.pageOffsets = pageNumbers;
        this.zipIndex = zipIndex;
        this.cache = new HashMap();
        this.positions = new PageIndex(toc, pageResult);
    }

    /**
     * Copies references, not contents, so the copy and the original share the same arrays,
     * PageIndex and cache map.
     */
    public BookData(BookData data) {
        this.fileInfo = data.fileInfo;
        this.toc = data.toc;
        this.pageOffsets = data.pageOffsets;
        this.zipIndex = data.zipIndex;
        this.cache = data.cache;
        this.positions = data.positions;
    }

    public BookData(String path, IxtaraFileInfo fileInfo, Chapter[] toc, PageResult pages) {
        this.fileInfo = fileInfo;
        this.toc = toc;
        this.pageOffsets = BookArchive.loadPageNumbers(path);
        this.cache = new HashMap();

        HashMap index;
        final File file = new File(path);
        // A missing file or any exception while opening or reading the archive leaves an empty
        // index instead of failing construction, and the ZipFile is closed in finally either way.
        if (!file.exists()) {
            index = new HashMap();
        } else {
            try {
                final ZipFile zipfile = new ZipFile(file);
                try {
                    index = BookArchive.loadLocations(path, zipfile);
                } finally {
                    zipfile.close();
                }
            } catch (Exception ex) {
                index = new HashMap();
            }
        }

        this.zipIndex = index;
        this.positions = new PageIndex(toc, pages);
    }
}
