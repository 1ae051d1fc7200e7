/*
 * Builds a horizontal row of square share icons: one per installed app found from a fixed package
 * list, then one generic share icon. The constructors call init, which sizes icons from dp, works
 * out how many fit across the screen, asks getTopSharingApps for that many less one, and adds each
 * icon through getImageView. Every icon sends its click to onClick, which builds a plain-text
 * ACTION_SEND intent from the setter values and either targets the tagged package or opens the
 * system chooser. The app lookup is cached in static fields shared by all instances.
 */
package co.ixtara.app.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.ixtara.app.R;
import co.ixtara.app.util.Util;

import java.util.LinkedList;
import java.util.List;

public class ShareWidget extends LinearLayout implements View.OnClickListener {

    private static final String TAG = ShareWidget.class.getSimpleName();

    private int mImageViewDimension;
    private int mImageViewMargin;

    private String mShareText;
    private String mShareUrl;
    private String mShareSubject;

    private int mBackgroundColor = 0;

    private static final String WHATSAPP_PACKAGE = "com.whatsapp";
    private static final String TELEGRAM_PACKAGE = "org.telegram.messenger";
    private static final String VIBER_PACKAGE = "com.viber.voip";
    private static final String GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    /**
     * Result of the first lookup that found at least one app; later calls return it as is,
     * whatever max they pass.
     */
    private static ApplicationInfo[] sSharingAppsInfo;
    /**
     * Installed-application list, fetched once per process and reused by later lookups.
     */
    private static List<ApplicationInfo> sPackages;

    public ShareWidget(Context context) {
        super(context);
        init(context);
    }

    public ShareWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShareWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.setOrientation(HORIZONTAL);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        mImageViewDimension = getPxFromDp(44, displayMetrics);
        mImageViewMargin = getPxFromDp(5, displayMetrics);

        // Example: a 1080 px screen at density 3 gives 132 px icons and 15 px margins, so 1080 /
        // 147 = 7; the pre-decrement below asks for 6 app icons and keeps the last slot for the
        // chooser icon.
        int numberOfIcons = displayMetrics.widthPixels / (mImageViewDimension + mImageViewMargin);
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo[] topSharingApps = getTopSharingApps(pm, --numberOfIcons);

                for (ApplicationInfo appInfo : topSharingApps) {
                    Drawable icon = appInfo.loadIcon(pm);
                    ImageView imageView = getImageView(context);
                    // onClick reads this tag to target the app directly.
                    imageView.setTag(appInfo.packageName);
                    imageView.setImageDrawable(icon);
                }
            }
            // trailing icon without a package tag opens the system chooser
            getImageView(context).setImageResource(R.drawable.left_menu_share);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Apps are taken in the order of the package constants, so an earlier constant wins a slot
     * when more are installed than max allows; a max of zero or less yields an empty array.
     */
    private static ApplicationInfo[] getTopSharingApps(PackageManager packageManager, int max) {
        if ((sSharingAppsInfo != null) && (sSharingAppsInfo.length != 0)) {
            return sSharingAppsInfo;
        }

        if (sPackages == null) {
            sPackages = packageManager.getInstalledApplications(0);
        }

        List<ApplicationInfo> list = new LinkedList<>();
        for (String name : new String[]{WHATSAPP_PACKAGE, TELEGRAM_PACKAGE, VIBER_PACKAGE, GOOGLE_PLUS_PACKAGE, TWITTER_PACKAGE}) {
            for (ApplicationInfo info : sPackages) {
                if (info.packageName.equals(name) && list.size() < max) list.add(info);
            }
        }

        // An empty result is stored too, but the guard above reuses only a non-empty one, so it is
        // computed again next time.
        sSharingAppsInfo = list.toArray(new ApplicationInfo[list.size()]);
        return sSharingAppsInfo;
    }

    public int getImageViewHeight() {
        return mImageViewDimension;
    }

    private ImageView getImageView(Context context) {
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mImageViewDimension, mImageViewDimension);
        layoutParams.setMargins(mImageViewMargin, 0, mImageViewMargin, 0);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(mBackgroundColor);
        // Views join this layout as they are created, so the call order in init sets the
        // left-to-right icon order.
        addView(imageView);
        imageView.setOnClickListener(this);

        return imageView;
    }

    private int getPxFromDp(float dp, DisplayMetrics dm) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }

    /**
     * Only stores the color for icons built by getImageView; the superclass is not called, so the
     * row's own background is unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setShareText(String shareText) {
        mShareText = shareText;
    }

    public void setShareUrl(String shareUrl) {
        mShareUrl = shareUrl;
    }

    public void setShareSubject(String subject) {
        mShareSubject = subject;
    }

    @Override
    public void onClick(View view) {
        String packageName = (String) view.getTag();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mShareSubject);
        intent.putExtra(Intent.EXTRA_TEXT, mShareText + '\n' + mShareUrl);
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // With a package set the intent goes straight to that app; if it cannot be started, a
        // toast shows the error string.
        if (packageName != null) {
            intent.setPackage(packageName);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Util.showToast(context, context.getString(R.string.error));
            }
        } else {
            try {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
            } catch (ActivityNotFoundException e) {
                Util.showToast(context, context.getString(R.string.error));
            }
        }
    }
}
