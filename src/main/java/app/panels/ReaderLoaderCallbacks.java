/*
 * Handles results of the page loader started by PageAdapter.reloadFromPage. Each non-null result
 * is stored as the adapter's bookInfo: the first one sets up the whole reader screen, one that
 * follows a reload re-attaches the pager, and both restart the reading-stats session at the
 * current position. While any chapter is still unpaginated the same loader is started again, so
 * results keep arriving until pagination completes, and only then are the slider, progress bar and
 * start position finalised. A null result closes the activity.
 */
package app.panels;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import app.book.BookData;
import app.book.PageIndex;
import app.pdf.EpubReaderFragment;
import app.pdf.LoadingCallbacks;
import app.reader.loader.PageLoader;
import app.reader.paging.PageParams;
import app.reader.paging.PageResult;
import co.ixtara.reader.R;
import co.ixtara.reader.api.IxtaraFileInfo;
import model.Chapter;
import reading.ReaderSettings;
import reading.ReadingStatsTracker;

import java.util.Objects;

public final class ReaderLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    public final PageAdapter adapter;
    /**
     * Read from the bundle; -1 when the key is absent.
     */
    public int loadingMode;

    public ReaderLoaderCallbacks(PageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // Without a bundle no loader is created.
        if (args == null) {
            return null;
        }
        loadingMode = args.getInt("extra_loading_mode", -1);

        // Pages are measured with the title paint and the font's current multiplier over the view
        // size less 100 from its height, so changes made by PageAdapter.setFont reach pagination
        // here.
        adapter.paint = new PageParams(adapter.title.getPaint(), adapter.viewWidth, adapter.viewHeight - 100, adapter.font.getLineSpaceMultiplier()[adapter.lineSpacing]);
        // Mode 0 hands PageLoader no book data; any other mode passes the adapter's current
        // bookInfo.
        return loadingMode != 0 ? new PageLoader(adapter.activity, adapter.bookInfo, adapter.bookPath, adapter.currentPage, adapter.paint, adapter.pageMeasurer, adapter.pageLabel) : new PageLoader(adapter.activity, null, adapter.bookPath, adapter.currentPage, adapter.paint, adapter.pageMeasurer, adapter.pageLabel);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        PageAdapter adapter;
        BookData book = (BookData) data;
        // After storing the result, one of three paths runs: the first result, the first result
        // after a reload (loading cleared), or a follow-up pass that only refreshes the data.
        if (book != null) {
            adapter = this.adapter;
            adapter.bookInfo = book;
            // ready and loading are both set, so later passes skip this setup until reloadFromPage
            // clears loading.
            if (!adapter.ready) {
                adapter.ready = true;
                adapter.loading = true;
                EpubReaderFragment loadingCallbacks = adapter.viewHolder.fragment;
                loadingCallbacks.pager.setEnabled(true);
                loadingCallbacks.loadingProgress.setVisibility(View.GONE);
                loadingCallbacks.fileInfo = loadingCallbacks.pagerAdapter.bookInfo.fileInfo;
                loadingCallbacks.pageSlider.setMax(100);
                // The slider is inverted: max 100 minus the reading position as a percent of the
                // length, so position 2500 in 10000 gives 75.
                int totalCount1 = loadingCallbacks.pageSlider.getMax() - Math.round((float) loadingCallbacks.readingPosition / loadingCallbacks.fileInfo.length * 100f);
                loadingCallbacks.pageSlider.setProgress(totalCount1);
                loadingCallbacks.updatePageInfo(loadingCallbacks.readingPosition);
                loadingCallbacks.pager.setAdapter(loadingCallbacks.pagerAdapter);
                PageAdapter pagerAdapter = loadingCallbacks.pagerAdapter;
                // readingPosition is a text offset; getPageOfOffset turns it into the pager item,
                // or -1 while its chapter is not paginated.
                pagerAdapter.currentPage = loadingCallbacks.readingPosition;
                totalCount1 = pagerAdapter.getPageOfOffset(pagerAdapter.currentPage);
                loadingCallbacks.pager.setCurrentItem(totalCount1, false);
                loadingCallbacks.progressBar.setPages(loadingCallbacks.pagerAdapter.bookInfo.toc);
                loadingCallbacks.progressBar.setTotal((long) loadingCallbacks.pagerAdapter.bookInfo.fileInfo.length);
                loadingCallbacks.progressBar.setPosition(loadingCallbacks.readingPosition);
                loadingCallbacks.progressBar.setColors(loadingCallbacks.colorScheme);
                loadingCallbacks.progressBar.setNightMode(ReaderSettings.getInstance(loadingCallbacks.getContext()).nightMode);
                loadingCallbacks.progressBar.invalidate();
                ProgressBar pageSlider = loadingCallbacks.pageSlider;
                pageSlider.setProgress(pageSlider.getMax() - Math.round((float) loadingCallbacks.readingPosition / loadingCallbacks.fileInfo.length * 100f));
                loadingCallbacks.pageSlider.invalidate();

                int i;
                String title;
                TextView tocLabel = loadingCallbacks.tocLabel;
                PageAdapter pageAdapter = loadingCallbacks.pagerAdapter;
                int currentPage = loadingCallbacks.readingPosition;
                book = pageAdapter.bookInfo;
                if (book != null) {
                    Chapter[] toc = book.toc;
                    findTitle:
                    {
                        // Same chapter rule as PageAdapter.getChapterIndexAt: the last entry whose
                        // startOffset is at or below the reading position names the label.
                        for (i = 1; i < toc.length; i++) {
                            if (toc[i].startOffset > currentPage) {
                                title = toc[i - 1].title;
                                break findTitle;
                            }
                        }
                        title = toc[toc.length - 1].title;
                    }
                } else {
                    title = "";
                }
                tocLabel.setText(title);

                // The icon follows hasBookmark, which is true only if the current item's fragment
                // is bound and holds a type-1 mark.
                if (loadingCallbacks.pagerAdapter.hasBookmark(loadingCallbacks.pager.getCurrentItem())) {
                    loadingCallbacks.bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(loadingCallbacks.getResources(), R.drawable.ic_filled_bookmark, null));
                } else {
                    loadingCallbacks.bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(loadingCallbacks.getResources(), R.drawable.ab_bookmark, null));
                }
                // Registered only on the first result, and taken off first, so the listener is never
                // added twice, whether setUpPager or an earlier load registered it.
                loadingCallbacks.pager.unregisterOnPageChangeCallback(loadingCallbacks.pageChangeListener);
                loadingCallbacks.pager.registerOnPageChangeCallback(loadingCallbacks.pageChangeListener);
                ReadingStatsTracker instance = ReadingStatsTracker.getInstance(loadingCallbacks.getContext());
                int bookType = loadingCallbacks.bookType;
                int startPage = loadingCallbacks.startPage;
                int bookPosition = loadingCallbacks.readingPosition;
                IxtaraFileInfo bookInfo = loadingCallbacks.fileInfo;
                int wordPerPage = bookInfo.wordPerPage;
                int wordsPerMinute = bookInfo.wordsPerMinute;
                // The stats session restarts from the current reading position; a words-per-page
                // of 0 is replaced by 1.
                instance.reset();
                instance.session = instance.createSession(bookType, startPage, bookPosition);
                instance.wordsPerMinute = wordsPerMinute;
                if (wordPerPage == 0) {
                    wordPerPage = 1;
                }
                instance.wordsPerPage = wordPerPage;
                // Caches the current item's text and start offset on the reader fragment; the text
                // stays empty when no page index exists.
                totalCount1 = loadingCallbacks.pager.getCurrentItem();
                String pageText = "";
                BookData bookData = loadingCallbacks.pagerAdapter.bookInfo;
                if (bookData != null) {
                    PageIndex positions = bookData.positions;
                    if (positions != null) {
                        pageText = positions.getPageText(totalCount1).toString();
                    }
                }
                loadingCallbacks.pageText = pageText;
                loadingCallbacks.pageStartOffset = loadingCallbacks.pagerAdapter.getPageOffset(totalCount1);
            } else if (!adapter.loading) {
                adapter.loading = true;
                LoadingCallbacks holder = adapter.viewHolder;
                holder.fragment.pager.setEnabled(true);
                EpubReaderFragment readerFragment = holder.fragment;
                readerFragment.pager.setAdapter(readerFragment.pagerAdapter);
                EpubReaderFragment positionFragment = holder.fragment;
                PageAdapter pagerAdapter = positionFragment.pagerAdapter;
                pagerAdapter.currentPage = positionFragment.readingPosition;
                int totalCount1 = pagerAdapter.getPageOfOffset(pagerAdapter.currentPage);
                holder.fragment.pager.setCurrentItem(totalCount1, false);
                ReadingStatsTracker instance = ReadingStatsTracker.getInstance(holder.fragment.getContext());
                EpubReaderFragment fragment = holder.fragment;
                int bookType = fragment.bookType;
                int startPage = fragment.startPage;
                int bookPosition = fragment.readingPosition;
                IxtaraFileInfo bookInfo = fragment.fileInfo;
                int wordPerPage = bookInfo.wordPerPage;
                int wordsPerMinute = bookInfo.wordsPerMinute;
                instance.reset();
                instance.session = instance.createSession(bookType, startPage, bookPosition);
                instance.wordsPerMinute = wordsPerMinute;
                instance.wordsPerPage = wordPerPage == 0 ? 1 : wordPerPage;

                String text = "";
                EpubReaderFragment pageFragment = holder.fragment;
                totalCount1 = pageFragment.pager.getCurrentItem();
                book = pageFragment.pagerAdapter.bookInfo;
                if (book != null && book.positions != null) {
                    text = book.positions.getPageText(totalCount1).toString();
                }
                pageFragment.pageText = text;
                pageFragment.pageStartOffset = pageFragment.pagerAdapter.getPageOffset(totalCount1);
            }

            // A null chapter means pagination is still partial; the same loader is restarted and
            // this method runs again with a fuller result, so the steps below run only on the
            // final pass.
            PageResult[] chapters = adapter.bookInfo.positions.chapters;
            for (PageResult chapter : chapters) {
                if (chapter == null) {
                    Loader pageLoader = adapter.loaderManager.getLoader(200);
                    Objects.requireNonNull(pageLoader);
                    pageLoader.startLoading();
                    return;
                }
            }

            LoadingCallbacks loadingCallbacks = adapter.viewHolder;
            if (loadingCallbacks != null) {
                // Enable page slider
                loadingCallbacks.fragment.pageSlider.setEnabled(true);
                // Turning the circle off, with the slider enabled, marks the end of loading.
                loadingCallbacks.fragment.progressBar.setShowCircle(false);

                // Restore last position
                EpubReaderFragment fragment = loadingCallbacks.fragment;
                // initialized makes this block run once per fragment, even across reloads.
                if (!fragment.initialized) {
                    fragment.initialized = true;
                    // Restores only while attached and when no reading position above 0 is saved.
                    if (fragment.getActivity() != null && fragment.readingPosition <= 0) {
                        IxtaraFileInfo bookInfo = fragment.bookInfo;
                        // startChapter is reduced by one and matched from toc index 1, so 3 gives
                        // toc[2].startOffset; 1 or less, or a value beyond the table, leaves -1.
                        int startChapter = (bookInfo != null ? bookInfo.startChapter : 0) - 1;
                        int posToRestore = -1;
                        Chapter[] toc = fragment.pagerAdapter.bookInfo.toc;
                        for (int i = 1; i < toc.length; i++) {
                            if (i == startChapter) {
                                posToRestore = toc[i].startOffset;
                                break;
                            }
                        }

                        fragment.readingPosition = posToRestore;
                        ViewPager2 pager = fragment.pager;
                        PageAdapter pagerAdapter = fragment.pagerAdapter;
                        pagerAdapter.currentPage = posToRestore;
                        // With no match, -1 is stored and getPageOfOffset(-1) falls into chapter 0
                        // of the table.
                        pager.setCurrentItem(pagerAdapter.getPageOfOffset(posToRestore), false);
                    }

                    EpubReaderFragment blocks = loadingCallbacks.fragment;

                    // Set progress text
                    boolean nightMode = ReaderSettings.getInstance(blocks.getContext()).nightMode;
                    // The progress bar is set up again so it reflects any position restored above.
                    blocks.progressBar.setPages(blocks.pagerAdapter.bookInfo.toc);
                    blocks.progressBar.setTotal((long) blocks.pagerAdapter.bookInfo.fileInfo.length);
                    blocks.progressBar.setPosition(blocks.readingPosition);
                    blocks.progressBar.setColors(blocks.colorScheme);
                    blocks.progressBar.setNightMode(nightMode);
                    blocks.progressBar.invalidate();

                    // Set page slider position
                    ProgressBar pageSlider = blocks.pageSlider;
                    pageSlider.setProgress(pageSlider.getMax() - Math.round((float) blocks.readingPosition / blocks.fileInfo.length * 100f));
                    blocks.pageSlider.invalidate();

                    // Runs after the position is final so audio sync starts from the restored
                    // place.
                    loadingCallbacks.fragment.checkAudioSync();
                }
            }
            return;
        }

        // Null result: if still attached, report the failure and close the activity.
        LoadingCallbacks holder = this.adapter.viewHolder;
        // Null result: if the fragment is still attached, a message is shown and the activity is
        // closed.
        if (holder.fragment.getActivity() != null) {
            Toast.makeText(holder.fragment.getActivity(), holder.fragment.getString(R.string.unable_to_load_book), Toast.LENGTH_SHORT).show();
            holder.fragment.getActivity().finish();
        }
    }

    /**
     * Leaves the adapter's last bookInfo in place.
     */
    @Override
    public final void onLoaderReset(Loader loader) {
    }
}
