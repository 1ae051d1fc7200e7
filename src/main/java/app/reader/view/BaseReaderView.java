package app.reader.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import render.PageAdapter;

/**
 * Pages through a document one page at a time and reports what happens: the page shown, taps on
 * the page, and page motion. Subclasses act on the reports.
 */
public abstract class BaseReaderView extends ViewPager {

    private final GestureDetector tapDetector;

    public BaseReaderView(Context context) {
        super(context);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_DRAGGING) {
                    onDocMotion();
                }
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
                onTapMainDocArea();
                return true;
            }
        });
    }

    public void setAdapter(PageAdapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * Shows page index without animation. The page-changed report follows only when the page
     * actually changes.
     */
    public void showPage(int index) {
        setCurrentItem(index, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public abstract void onDocMotion();

    public abstract void onPageChanged(int index);

    public abstract void onTapMainDocArea();

    /**
     * Called after the selection was dropped; nothing more to do by default.
     */
    public void onSelectionCleared() {
    }
}
