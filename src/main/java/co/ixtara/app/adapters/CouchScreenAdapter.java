/*
 * Supplies three onboarding pages, each a CouchScreenFragment given a localized title and a
 * drawable from the same index. The titles and images arrays are read in parallel, so the fixed
 * count of 3 in getCount must match both lengths, or getItem fails on a missing index.
 */
package co.ixtara.app.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import co.ixtara.app.R;
import co.ixtara.app.fragments.CouchScreenFragment;

public class CouchScreenAdapter extends FragmentStatePagerAdapter {
    private final String[] titles;
    private final int[] images = {R.drawable.ic_couching1, R.drawable.ic_couching_2,
            R.drawable.ic_couching_3};

    public CouchScreenAdapter(@NonNull FragmentManager fm, Context context) {
        super(fm);
        // Titles are resolved once here, so they follow the locale that is active when the adapter
        // is built.
        titles = new String[]{
                context.getResources().getString(R.string.couch_screen_1),
                context.getResources().getString(R.string.couch_screen_2),
                context.getResources().getString(R.string.couch_screen_3)};
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        CouchScreenFragment couchScreenFragment = new CouchScreenFragment();
        couchScreenFragment.set(titles[position], images[position]);
        return couchScreenFragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
