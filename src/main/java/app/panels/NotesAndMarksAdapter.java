/*
 * Backs a list of notes, bookmarks, highlights and plain text rows, setting each row up by the
 * mark's type. Type 0 shows as a note, 1 as a bookmark, 2 as a highlight, and 3 as bare detail
 * text in brand colors. Location shows as a page number when the book has file info and is not a
 * sample. The page is found by searching the book's page offsets; otherwise location is a
 * percentage of the total length. Book info and page offsets are both loaded once in the
 * constructor from the same path.
 */
package app.panels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.book.BookArchive;
import app.notes.NotesSource;
import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.IxtaraFileInfo;

import java.text.MessageFormat;
import java.util.List;

public final class NotesAndMarksAdapter extends BaseAdapter implements NotesSource {

	public final FragmentActivity activity;
	/**
	 * Denominator for percentage locations. With zero, the float division yields NaN or infinity,
	 * and the cast then gives 0 or Integer.MAX_VALUE.
	 */
	public final int totalLength;
	/**
	 * Page offsets searched in order below; if null, rows of non-sample books show page 0.
	 */
	public final int[] pageOffsets;
	public final List<NotesAndMarks> marks;
	public final IxtaraFileInfo fileInfo;

	public NotesAndMarksAdapter(final FragmentActivity a, final List<NotesAndMarks> m, final int total, final String path) {
		activity = a;
		marks = m ;
		totalLength = total;
		fileInfo = BookArchive.getBookInfo(path);
		pageOffsets = BookArchive.loadPageNumbers(path);
	}

	/**
	 * Four view types keep type 3 rows from being recycled into other rows. Those rows have their
	 * header, icons and location hidden and their colors changed, and the other branch never makes
	 * those views visible again.
	 */
	public final int getViewTypeCount() {
		return 4;
	}

	public final int getItemViewType(int position) {
		if (position >= 0 && position < marks.size())
			return marks.get(position).getType();
		// Positions outside the list are reported as type 3.
		return 3;
	}

	public final int getCount() {
		return marks.size();
	}

	public final Object getItem(int position) {
		return marks.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		NotesRowHolder holder;
		final NotesAndMarks nm = marks.get(position);
		if (rowView == null) {
			final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.notes_and_marks_row_list, parent, false);
			holder = new NotesRowHolder();
			holder.header = (TextView) rowView.findViewById(R.id.notes_bookmarks_header_text);
			holder.detail = (TextView) rowView.findViewById(R.id.notes_bookmarks_detail_text);
			holder.location = (TextView) rowView.findViewById(R.id.notes_bookmarks_location);
			holder.icon = (ImageView) rowView.findViewById(R.id.notes_bookmarks_icon);
			holder.colorIcon = (ImageView) rowView.findViewById(R.id.notes_bookmarks_color_icon);
			rowView.setTag(holder);
		} else {
			holder = (NotesRowHolder) rowView.getTag();
		}

		if (nm.getType() != 3) {
			if (fileInfo != null && !fileInfo.isSample) {
				int pageNum = 0;
				if (pageOffsets != null) {
					pageNum = -1;
					final int target = nm.getFromOffset();
					// The first offset at or beyond the mark's start gives the page. Offsets 100,
					// 250 and 400 with a start of 180 give page 2, while a start past 400 leaves
					// page -1.
					for (int i = 0; i < pageOffsets.length; i++) {
						if (target <= pageOffsets[i]) {
							pageNum = i + 1;
							break;
						}
					}
				}
				holder.location.setText(activity.getString(R.string.page) + ' ' + pageNum);
			} else {
				// A start of 250 in a length of 1000 shows 25%, truncated toward zero.
				final int percentage = (int) (nm.getFromOffset()/(float)totalLength*100.0f);
				holder.location.setText(MessageFormat.format("{0}  {1}%", activity.getString(R.string.position), percentage));
			}
			holder.location.setTypeface(Font.DEFAULT.getTypeface());
			holder.header.setTypeface(Font.DEFAULT.getTypeface());
			// Index 1 of the font's multiplier array sets the line spacing of both header and
			// detail.
			holder.header.setLineSpacing(0, Font.DEFAULT.getLineSpaceMultiplier()[1]);
			holder.detail.setTypeface(Font.DEFAULT.getTypeface());
			holder.detail.setLineSpacing(0, Font.DEFAULT.getLineSpaceMultiplier()[1]);
			holder.detail.setText(nm.getDisplayText());

			if (nm.getType() == 0) {
				holder.header.setText(activity.getString(R.string.note));
				holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ab_notes));
				// Colors 0 to 3 map to blue, orange, yellow and green; any other value leaves the
				// drawable the reused row already had.
				if (nm.getColor() == 3) {
					holder.colorIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.hightlight_green));
				} else if (nm.getColor() == 1) {
					holder.colorIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.hightlight_orange));
				} else if (nm.getColor() == 2) {
					holder.colorIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.hightlight_yellow));
				} else if (nm.getColor() == 0) {
					holder.colorIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.hightlight_blue));
				}
			} else if (nm.getType() == 1) {
				holder.header.setText(activity.getString(R.string.bookmark));
				holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_saved));
			} else if (nm.getType() == 2) {
				holder.header.setText(activity.getString(R.string.highlight));

				if (nm.getColor() == 3) {
					holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.hightlight_green));
				} else if (nm.getColor() == 1) {
					holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.hightlight_orange));
				} else if (nm.getColor() == 2) {
					holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.hightlight_yellow));
				} else if (nm.getColor() == 0) {
					holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.hightlight_blue));
				}
			}
		} else { // type 3 rows show only the detail text
			holder.location.setVisibility(View.GONE);
			holder.header.setVisibility(View.GONE);
			holder.icon.setVisibility(View.GONE);
			holder.colorIcon.setVisibility(View.GONE);

			holder.detail.setText(nm.getDisplayText());
			holder.detail.setTypeface(Font.DEFAULT.getTypeface());
			holder.detail.setTextColor(ContextCompat.getColor(activity, R.color.brand));
			holder.detail.setBackgroundColor(ContextCompat.getColor(activity, R.color.background));
			rowView.setBackgroundColor(ContextCompat.getColor(activity, R.color.background));
		}

		return rowView;
	}
}
