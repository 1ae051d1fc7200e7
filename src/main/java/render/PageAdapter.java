package render;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import co.ixtara.app.helpers.TaskRunner;

/**
 * One page view per PDF page, the page drawn in the background at the screen width. Positions run
 * from the last page to the first, so the first page is at the right end and the book is paged
 * right to left, as PdfReaderFragment counts them. Recently drawn pages are kept in a small cache.
 */
public final class PageAdapter extends PagerAdapter {

    private final FragmentActivity activity;
    private final PdfDocument document;
    private final TaskRunner loader = new TaskRunner();
    private final LruCache<Integer, Bitmap> cache = new LruCache<>(5);

    public PageAdapter(FragmentActivity activity, PdfDocument document) {
        this.activity = activity;
        this.document = document;
    }

    @Override
    public int getCount() {
        return document.pageCount;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView pageView = new ImageView(activity);
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pageView.setAdjustViewBounds(true);
        container.addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int page = document.pageCount - 1 - position;
        Bitmap cached = cache.get(page);
        if (cached != null) {
            pageView.setImageBitmap(cached);
        } else {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            loader.executeAsync(() -> document.renderPage(page, width), bitmap -> {
                cache.put(page, bitmap);
                pageView.setImageBitmap(bitmap);
            });
        }
        return pageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
