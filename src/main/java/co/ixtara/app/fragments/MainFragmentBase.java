/*
 * Abstract Fragment subclass that adds no members of its own.
 */
package co.ixtara.app.fragments;

import androidx.fragment.app.Fragment;

public abstract class MainFragmentBase extends Fragment {

}
