/*
 * Maps seek bar positions to pages. Dragging previews the nearest page, and releasing the thumb
 * records the current page in the reader history before jumping.
 */
package co.ixtara.reader.pdf;

import android.widget.SeekBar;

public final class PageSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final DocumentActivity activity;

    public PageSeekBarListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
        // Progress has seekStep units per page, and adding half a step rounds to the nearest page.
        // With seekStep 100, 249 gives page 2 and 250 gives page 3. seekStep must not be zero.
        int healed = position + activity.seekStep / 2;
        DocumentActivity.previewPage(activity, healed / activity.seekStep);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        activity.readerView.history.push(activity.readerView.currentPage);
        activity.readerView.goToPage((seekBar.getProgress() + activity.seekStep / 2) / activity.seekStep);
    }
}
