package app.pdf;

import androidx.fragment.app.Fragment;

/**
 * Common type of the reader fragments that ReaderControlsController reports to.
 */
public abstract class BaseReaderFragment extends Fragment {
}
