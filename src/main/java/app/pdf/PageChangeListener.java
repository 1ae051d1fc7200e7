/*
 * Handles each page ViewPager2 selects. Moving forward from a page whose text holds a fixed marker
 * string pulls the pager back. Otherwise it records reading stats and clamps the page into the
 * range the book data allows. It then sends the page's character offset to the listener, progress
 * bar, slider, page info and audio sync. The sessionSaved flag marks a jump made by the clamp, so
 * the next callback skips stats and clamping once.
 */
package app.pdf;

import androidx.viewpager2.widget.ViewPager2;

import app.book.BookData;
import app.book.PageIndex;

import co.ixtara.reader.api.ReaderListener;

public final class PageChangeListener extends ViewPager2.OnPageChangeCallback {
   public final EpubReaderFragment reader;

  public PageChangeListener(EpubReaderFragment reader) {
    this.reader = reader;
  }

  public final void onPageSelected(int position) {
    if (reader.pageText != null) {
      // pageText still holds the previous page's text here, since it is refreshed at the end.
      if (reader.pageText.contains("\u0646\u0647\u0627\u064a\u0629 \u0639\u064a\u0646\u0629 \u0627\u0644\u0643\u062a\u0627\u0628") && position > reader.currentPage) {
        reader.pager.setCurrentItem(reader.currentPage);
        if (reader.readerListener != null) {
          reader.readerListener.onSampleEnded();
        }
      }
    }


    super.onPageSelected(position);

    reader.currentPage = position;

    if (reader.settingsChanged == true) {
      reader.settingsChanged = false;
    }

    if (! reader.sessionSaved) {
      reader.recordReadingStats();
    }


    
    if (reader.sessionSaved) {
      reader.sessionSaved =  false;
    } else {
      int maxAllowedPage = 1000000;
      BookData bookData = reader.pagerAdapter.bookInfo;

      int minAllowedPage = 0;
      if (bookData != null) {
        // The upper bound is pageCount + 1, or 1000000 without book data.
        maxAllowedPage = bookData.positions.pageCount + 1;
      }
      if (bookData != null) {
        PageIndex pidx = bookData.positions;
        boolean found = false;
        // The lower bound is the offset of the first non-null chapter slot, or of the anchor
        // chapter if all are null; chapters [null, c] with offsets [0, 12] give 12.
        for (int i = 0; i < pidx.chapterOffsets.length; i++) {
          if (pidx.chapters[i] != null) {
            minAllowedPage = pidx.chapterOffsets[i];
            found = true;
            break;
          }
        }
        if (!found) {
          minAllowedPage = pidx.chapterOffsets[pidx.anchorIndex];
        }
      }
      if (position > maxAllowedPage) {
        reader.sessionSaved = true;
        reader.pager.setCurrentItem(maxAllowedPage, false);
      } else if (position < minAllowedPage) {
        reader.sessionSaved = true;
        reader.pager.setCurrentItem( minAllowedPage, false);
      } else {
        reader.sessionSaved = false;
      }
    }

    int offset = reader.pagerAdapter.getPageOffset(position);
    if (reader.readerListener != null) {
      reader.readerListener.onPositionChanged(offset);
    }
    reader.readingPosition = offset;
    reader.progressBar.setPosition(offset);
    reader.progressBar.invalidate();
    if ((reader.pagerAdapter != null) && (reader.pagerAdapter.bookInfo != null)) {
      // The slider runs backwards: offset 250 of length 1000 is 25%, so with max 100 progress
      // becomes 75.
      reader.pageSlider.setProgress(reader.pageSlider.getMax() - Math.round((float)reader.readingPosition / (float)reader.fileInfo.length * 100.0F));
      reader.updatePageInfo(reader.readingPosition);
      int offsetInPage = reader.pager.getCurrentItem();
      BookData currentData = reader.pagerAdapter.bookInfo;
      PageIndex pageIndex = currentData != null ? currentData.positions : null;
      String sectionText = (pageIndex != null) ? pageIndex.getPageText(offsetInPage).toString() : "";
      reader.pageText = sectionText;
      reader.pageStartOffset = reader.pagerAdapter.getPageOffset(offsetInPage);
      reader.checkAudioSync();
    }
  }
}
