/*
 * Backs a list of chapters for a table of contents, showing each chapter's title and either its
 * start page or, for mp3 files, its length as a clock time. Start pages are computed once in the
 * constructor from each chapter's page count, and getView reads them by row position. File info
 * decides whether rows are aligned for English and whether they show times or pages.
 */
package app.panels;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.book.BookArchive;
import co.ixtara.reader.R;
import co.ixtara.reader.api.IxtaraFileInfo;
import model.Chapter;

import java.text.MessageFormat;
import java.util.Locale;

public final class ContentsAdapter extends BaseAdapter {

	public final FragmentActivity activity;
	public final Chapter[] chapters;
	/**
	 * Start page of each chapter, matched by index with chapters; the first is always 1.
	 */
	public final int[] chapterPages;
	public final IxtaraFileInfo fileInfo;

	public ContentsAdapter(final FragmentActivity a, final Chapter[] c, final IxtaraFileInfo info, final String path) {
		activity = a;
		chapters = c;
		fileInfo = info;
		BookArchive.loadPageNumbers(path);
		chapterPages = new int[chapters.length];

		// Page counts 5, 3, 4 give stored pages 1, 6, 9.
		int pageNumber = 1;
		for (int i = 0; i < chapters.length; i++) {
			// Each start adds the previous chapter's page count, so index 0 keeps the initial 1.
			pageNumber += i == 0 ? 0 : chapters[i - 1].pageCount;
			chapterPages[i] = pageNumber;
		}
	}

	public int getCount() {
		return chapters.length;
	}

	public Object getItem(int position) {
		return position < chapters.length ? chapters[position] : chapters[0];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final Chapter chapter = position < chapters.length ? chapters[position] : chapters[0];
		ContentRowHolder holder;
		if (rowView == null) {
			final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.table_of_content_row_list, parent, false);
			holder = new ContentRowHolder();
			holder.title = (TextView) rowView.findViewById(R.id.table_of_content_chapter_title);
			holder.location = (TextView) rowView.findViewById(R.id.table_of_content_chapter_location);
			// English alignment is set only when a row is first inflated. Recycled rows keep it,
			// because every row of this adapter gets the same file info.
			if (fileInfo != null && fileInfo.language.equals("en")) {
				holder.title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.location.getLayoutParams();
				layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				holder.location.setLayoutParams(layoutParams);
			}
			rowView.setTag(holder);
		} else {
			holder = (ContentRowHolder) rowView.getTag();
		}
		// Without file info the row is shown as a non-audio chapter.
		final boolean audio = fileInfo != null && fileInfo.type.equals("mp3");

		final String chapterTitle = chapter.title.replace("\n", " - ");
		// An empty title borrows the previous chapter's title, or the next one's for the first
		// row. With a single chapter the fallback is that chapter itself, so the row stays blank.
		if (position > 0 && chapterTitle.isEmpty()) {
			holder.title.setText((position - 1 < chapters.length ? chapters[position - 1] : chapters[0]).title.replace("\n", " - "));
		} else if (position == 0 && chapterTitle.isEmpty()) {
			holder.title.setText((position + 1 < chapters.length ? chapters[position + 1] : chapters[0]).title.replace("\n", " - "));
		} else {
			holder.title.setText(chapterTitle);
		}
		if (audio) {
			// Duration is in seconds: 3725 gives 1 h, 2 min and 5 s and shows 01:02:05, while 125
			// shows 02:05. A zero duration formats as 00:00 and is shown blank.
			final int totalSeconds = chapter.duration;
			final int hours = totalSeconds / 3600;
			final int minutes = totalSeconds % 3600 / 60;
			final int seconds = totalSeconds % 3600 % 60;
			final String totalTimeFormatted = hours > 0 ?
					String.format(Locale.US,"%02d:%02d:%02d", hours, minutes, seconds) :
					String.format(Locale.US,"%02d:%02d", minutes, seconds);
			holder.location.setText("00:00".equals(totalTimeFormatted) ? "" : totalTimeFormatted);
		} else {
			// MessageFormat formats the number for the default locale, so large page numbers may
			// carry grouping separators, such as 1,234.
			holder.location.setText(MessageFormat.format("{0}", this.chapterPages[position]));
		}
		return rowView;
	}
}
