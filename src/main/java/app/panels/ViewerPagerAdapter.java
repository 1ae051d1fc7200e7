/*
 * Base for page adapters that keep shared reader display settings and a map of page fragments
 * keyed by integer, for subclasses to use.
 */
package app.panels;

import android.util.SparseArray;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.pdf.EpubReaderFragment;
import app.pdf.ReaderPageFragment;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.ReaderColors;

public abstract class ViewerPagerAdapter extends FragmentStateAdapter {

	/**
	 * Keyed by int rather than held in a list, so entries may be sparse.
	 */
	public final SparseArray<ReaderPageFragment> fragments = new SparseArray<>();
	public boolean ready;
	public TextView title;
	public EpubReaderFragment adapter;
	public Font font = Font.DEFAULT;
	public int fontSize = 14, lineSpacing = 1;
	public boolean paginated = true;
	public ReaderColors colors = ReaderColors.LIGHT;

	public ViewerPagerAdapter(final FragmentActivity a) {
		super(a);
	}
}
