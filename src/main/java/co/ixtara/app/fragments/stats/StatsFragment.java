/*
 * Base for stats screens that refresh on request through loadContent.
 */
package co.ixtara.app.fragments.stats;

import androidx.fragment.app.Fragment;

public abstract class StatsFragment extends Fragment {

    public abstract void loadContent();

}
