/*
 * Hosts a one-page ViewPager holding a ProfileFragment under a profile background image, and
 * passes content reloads and permission results on to the fragments it holds. Construction
 * inflates the layout and runs loadContent once. Only the background step takes effect then,
 * because the fragment manager stays null until setup(fm) is called. After setup, the adapter is
 * in place and the fragment forwarding in loadContent and onRequestPermissionsResult works. The
 * background is either a solid accent colour or the user's avatar blurred through Picasso.
 */
package co.ixtara.app.fragments.stats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.ixtara.app.R;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.UserProfilePicture;

import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class UserProfileWidget extends FrameLayout implements
        ViewPager.OnPageChangeListener {

    private Context mContext;

    private FragmentManager mFragmentManager;
    private ViewPager mViewPage;

    private ImageView mProfileBackgroundImageView;

    public UserProfileWidget(Context context) {
        super(context);
        initialize(context);
    }


    public UserProfileWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public UserProfileWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Shared by all three constructors. The layout is inflated into this view with attachToRoot
     * true, so the later findViewById calls search the inflated children.
     */
    protected void initialize(Context context) {
        this.mContext = context;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.user_profile_stats_layout, this, true);

        this.mViewPage = findViewById(R.id.view_pager);

        mProfileBackgroundImageView = findViewById(R.id.profile_background);

        this.mViewPage.clearOnPageChangeListeners();

        loadContent();

        onPageSelected(0);
    }

    /**
     * Must be called before any fragment forwarding works; until then mFragmentManager is null and
     * both loadContent and onRequestPermissionsResult return early. The adapter always reports
     * exactly one page, which is a new ProfileFragment.
     */
    public void setup(@NonNull final FragmentManager fm) {
        this.mFragmentManager = fm;

        FragmentPagerAdapter adapter = new FragmentPagerAdapter(fm) {
            @Override
            public Fragment getItem(int position) {

                return new ProfileFragment();
            }

            @Override
            public int getCount() {
                return 1;
            }
        };

        this.mViewPage.setAdapter(adapter);
    }

    /**
     * Builds the tag FragmentPagerAdapter gives to the fragments it adds, "android:switcher:<pager
     * id>:<item id>", so the fragment for the current page can be looked up by tag.
     */
    private static String makeFragmentName(int viewId, long index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * The background depends on whether UserProfilePicture currently holds a bitmap. With no
     * bitmap it shows the accent colour and clears any image; otherwise it loads the login user's
     * avatar URL with a blur radius of 100. Afterwards every StatsFragment held by the manager is
     * asked to reload as well.
     */
    public void loadContent() {
        if(mProfileBackgroundImageView == null) return;


        if (UserProfilePicture.getInstance(mContext).getCurrentBitmap() == null) {
            mProfileBackgroundImageView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.accent_dark));
            mProfileBackgroundImageView.setImageBitmap(null);
        } else {
            ResultLoginUser user = LoginSharedPreferences.getInstance(mContext).getUser();
            // A missing user or an empty avatar only skips the background.
            if (user != null && user.user != null && !user.user.avatar.isEmpty())
                Picasso.get()
                        .load(user.user.avatar)
                        .transform(new BlurTransformation(getContext(), 100))
                        .into(mProfileBackgroundImageView);
        }

        final FragmentManager fm = this.mFragmentManager;
        if(fm == null) return;
        final List<Fragment> fragmentList = this.mFragmentManager
                .getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof StatsFragment)
                ((StatsFragment) fragment).loadContent();
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        final FragmentManager fm = this.mFragmentManager;
        if(fm == null) return;

        // Only the page now shown receives the result, and only if its fragment is still added.
        final Fragment currentFragment = this.mFragmentManager
                .findFragmentByTag(makeFragmentName(
                        mViewPage.getId(),
                        mViewPage.getCurrentItem()
                ));
        if (currentFragment != null && currentFragment.isAdded()) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
