/*
 * Turns gestures on a reader page into text selection, keeping all state on the
 * ReaderPageFragment. A long press on an image line opens a full-screen image viewer. Elsewhere it
 * vibrates, enables the drawing cache for the magnifier, selects the text range under the finger
 * and takes over a single mark covering it. Dragging widens the range, and lifting the finger
 * undoes the long press's setup and stores the result as a mark.
 */
package app.pdf;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.fragment.app.FragmentActivity;

import app.reader.gesture.GestureDetectorBase;
import reading.StatusBarUtils;

import co.ixtara.reader.R;
import co.ixtara.reader.api.NotesAndMarks;

public final class TextSelectionGesture extends GestureDetectorBase
{

  public TextSelectionGesture(ReaderPageFragment pageView, FragmentActivity hostActivity)
  {
    super(hostActivity);
    this.pageView = pageView;
  }

   public final ReaderPageFragment pageView;


  @Override
  public final boolean onLongPress(int x, int y) {
    // Only styled text can be selected; other text leaves the press unhandled.
    if (! (this.pageView.mainTextView.getText() instanceof Spanned)) {
      return false;
    }
    // Ending a running highlight animation applies its final state before the text is replaced.
    if (this.pageView.highlightAnimator != null) {
      this.pageView.highlightAnimator.end();
    }
    Spanned styled = (Spanned) this.pageView.mainTextView.getText();
    Layout layout = this.pageView.mainTextView.getLayout();
    if (layout == null) {
      return false;
    }
    ((Vibrator) this.pageView.requireActivity().getSystemService("vibrator")).vibrate(30L);

    ReaderPageFragment page = this.pageView;
    Spanned ss = styled;
    Layout ll = layout;
    // a long press on an image line opens the image viewer instead of starting a selection
    for (ImageSpan ims : ss.getSpans(0, ss.length(), ImageSpan.class)) {
      int lns = ll.getLineForOffset(ss.getSpanStart(ims));
      // Only the line's vertical extent is checked, so a press anywhere across an image's line
      // counts.
      if (((ll.getLineTop(lns) <= y ? 1 : 0) & (ll.getLineBottom(lns) >= y ? 1 : 0)) != 0) {
        EpubReaderFragment host = page.readerHost;
        if (host != null) {
          String src = ims.getSource();
          String base = page.textSource;

          FragmentActivity act = host.getActivity();
          if (act != null) {

            ImageViewerFragment frag = new ImageViewerFragment();
            Bundle args = new Bundle();
            args.putString("extra_image_path", src);
            args.putString("extra_image_text_source", base);
            frag.setArguments(args);
            frag.setStyle(1, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
            frag.show(
                    act.getSupportFragmentManager(), "image_dialog_tag");
          }
        }
        // An image hit always ends the press unhandled, even when no viewer could be shown.
        return false;
      }
    }

    // The cache is what MagnifierView crops; onTouchEnd destroys it.
    this.pageView.mainTextView.setDrawingCacheEnabled(true);
    this.pageView.mainTextView.buildDrawingCache();

    // The frame bitmap is decoded once and kept in a static field shared across pages.
    if (ReaderPageFragment.sharedBitmap == null) {
      ReaderPageFragment.sharedBitmap = BitmapFactory.decodeResource(this.pageView.getResources(), R.drawable.magnifier_boarder);
    }

    this.pageView.hasPendingSelection = true;

    {

      // Only x is shifted by the horizontal inset.
      this.pageView.touchX = x - (int) StatusBarUtils.getHorizontalInset(this.pageView.requireActivity());
      this.pageView.touchY = y;


      int[] range = this.pageView.findTextRangeAt(this.pageView.touchX, y);
      // Resetting first leaves an empty selection when no range is found.
      this.pageView.selectionAnchor = 0;
      this.pageView.selectionFocus = 0;
      this.pageView.lastSelectionEnd = 0;
      this.pageView.lastSelectionStart = 0;
      this.pageView.mainTextView.setSelectionRange(0, 0);

      out: {
        if ((range != null && this.pageView.mainTextView.getText() != null)) {
          int start = range[0];
          // anchor and focus hold the shown selection; the lastSelection pair holds the pressed
          // range that onDrag widens from.
          this.pageView.selectionAnchor = start;
          this.pageView.lastSelectionStart = start;
          int end = range[1];
          this.pageView.selectionFocus = end;
          this.pageView.lastSelectionEnd = end;
          // Only the local copies are ordered for the span query; the fields keep the found order.
          if (start >= end) {
            int swap = start;
            start = end;
            end = swap;
          }
          SpannableString text = new SpannableString(this.pageView.mainTextView.getText());
          MarkSpan[] spans = text.getSpans(start, end, MarkSpan.class);
          NotesAndMarks note;
          // an existing mark under the press is taken over by the new selection
          if (spans != null && spans.length == 1) {
            note = spans[0].marks;
            int spanStart = text.getSpanStart(spans[0]);
            int spanEnd = text.getSpanEnd(spans[0]);
            String word = text.toString().substring(spanStart, spanEnd);
            if (spanStart == start) {
              // The range restarts at the mark's last word: "big cat" from 10 to 17 gives 17 - 3 =
              // 14; without a space it gives spanStart.
              this.pageView.lastSelectionStart = spanEnd - ((word.length() - word.lastIndexOf(" ")) - 1);
              this.pageView.lastSelectionEnd = spanEnd;
              this.pageView.selectionAnchor = spanStart;
              this.pageView.selectionFocus = spanEnd;
              text.removeSpan(spans[0]);
            } else if (spanEnd == end) {
              int spacePos = word.indexOf(" ");
              if (spacePos < 0) {
                spacePos = word.length();
              }
              this.pageView.lastSelectionStart = spanStart;
              // This places touchDownX at the end of the mark's first word; "big cat" at 10 gives
              // 13. Without a space, the whole mark counts as the first word and gives spanEnd.
              this.pageView.lastSelectionEnd = spacePos + spanStart;
              this.pageView.selectionAnchor = spanStart;
              this.pageView.selectionFocus = spanEnd;
              text.removeSpan(spans[0]);
            }
          } else {
            note = null;
          }
          try {
            this.pageView.mainTextView.setText(text);
          }
          catch (Exception e)
          {
            // If setText fails, the selection is reset and highlighting is skipped.
            this.pageView.selectionAnchor = 0;
            this.pageView.selectionFocus = 0;
            this.pageView.lastSelectionEnd = 0;
            this.pageView.lastSelectionStart = 0;
            this.pageView.mainTextView.setSelectionRange(0, 0);
            break out;
          }
          this.pageView.highlightSelection(note);
        }
      }

      this.pageView.overlayView.invalidate();
      if (this.pageView.pageHost != null) {
        // Pager input stays disabled until onTouchEnd, so drags move the selection rather than the
        // pager.
        this.pageView.pageHost.setPagerInputEnabled(false);
      }
      if (this.pageView.readerHost != null && this.pageView.readerHost.autoHideController != null) {
        this.pageView.readerHost.autoHideController.hideControls();
      }
      return true;
    }
  }

  @Override
  public final void onTap(int x, int y) {
    // The same handler gets false here, where onTouchEnd passes true.
    ReaderPageFragment.handleTap(this.pageView, x, y, false);
  }

  /**
   * Grows the selection from the long-pressed word to the word under the finger.
   */
  @Override
  public final void onDrag(int x, int y) {
    ReaderPageFragment page = this.pageView;
    page.touchX = x - (int) StatusBarUtils.getHorizontalInset(page.requireActivity());
    page.touchY = y;
    int[] range = page.findTextRangeAt(page.touchX, y);
    if (range != null) {
      // The pressed range is never shrunk: pressed 10 to 13, dragging to 30 to 34 gives 10 to 34,
      // and dragging to 2 to 5 gives 2 to 13.
      page.selectionAnchor = Math.min(page.lastSelectionStart, range[0]);
      page.selectionFocus = Math.max(page.lastSelectionEnd, range[1]);
      page.highlightSelection(null);
    }
    page.overlayView.invalidate();
  }

  /**
   * Lifting the finger ends the selection: it is kept as a mark, the magnifier goes, paging comes
   * back and the context menu opens on the mark.
   */
  @Override
  public final void onTouchEnd(int x, int y) {
    ReaderPageFragment page = this.pageView;
    // The pending flag is cleared and the cache dropped before the selection is stored.
    page.hasPendingSelection = false;
    page.mainTextView.destroyDrawingCache();
    page.mainTextView.setDrawingCacheEnabled(false);
    page.saveSelectionAsMark();
    page.overlayView.invalidate();
    if (page.pageHost != null) {
      page.pageHost.setPagerInputEnabled(true);
    }
    ReaderPageFragment.handleTap(page, x, y, true);
  }
}
