// Stand-in for NotificationBanner (com.shasin.notificationbanner): shows a layout as a banner over the top of a root view.
package com.shasin.notificationbanner;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * {@link #make} inflates the banner layout, {@link #show} lays it over the root view at the
 * given position and {@link #dismissBanner} takes it away again. The banner last made is the one
 * {@link #getInstance} returns.
 */
public class Banner {

    public static final int TOP = Gravity.TOP;

    private static Banner sInstance;

    private final ViewGroup mRootView;
    private final View mBannerView;
    private final int mPosition;

    private Banner(ViewGroup rootView, View bannerView, int position) {
        mRootView = rootView;
        mBannerView = bannerView;
        mPosition = position;
    }

    /** The root view must be a ViewGroup, e.g. the activity's android.R.id.content. */
    public static Banner make(View rootView, Activity activity, int position, int layout) {
        ViewGroup root = (ViewGroup) rootView;
        View bannerView = LayoutInflater.from(activity).inflate(layout, root, false);
        if (sInstance != null)
            sInstance.dismissBanner();
        sInstance = new Banner(root, bannerView, position);
        return sInstance;
    }

    public static Banner getInstance() {
        return sInstance;
    }

    public View getBannerView() {
        return mBannerView;
    }

    public void show() {
        if (mBannerView.getParent() != null)
            return;
        mRootView.addView(mBannerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, mPosition));
    }

    public void dismissBanner() {
        if (mBannerView.getParent() == mRootView)
            mRootView.removeView(mBannerView);
    }
}
