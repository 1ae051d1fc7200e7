package app.pdf;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.book.BookArchive;
import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.widgets.ReaderTextView;
import app.reader.controls.ControlsListener;
import app.reader.controls.ReaderControlsController;
import dialog.NoteDialog;
import font.FontHolder;
import app.reader.span.SpanColorHolder;
import justify.JustifiedLayout;
import justify.KashidaJustifier;
import justify.SpaceJustifier;
import model.DisplayDimens;
import app.panels.PageAdapter;
import app.transform.FlipAnimation;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A single reader page.
 */
public class ReaderPageFragment extends Fragment {

	/**
	 * Alpha 0x80 keeps the text under a highlight readable.
	 */
	public static final int YELLOW_HIGHLIGHT_COLOR = 0x80fdf050;
	public static final int BLUE_HIGHLIGHT_COLOR = 0x804f8bfd;
	public static final int ORANGE_HIGHLIGHT_COLOR = 0x80ffb665;
	public static final int GREEN_HIGHLIGHT_COLOR = 0x805afd4f;
	private static final int MAX_IMAGE_SAMPLE_SIZE = 2;
	/**
	 * Stored mark colours are indexes into this array: blue 0, orange 1, yellow 2, green 3.
	 * onColorPicked must use the same order.
	 */
	public static final int[] highlightColors = {BLUE_HIGHLIGHT_COLOR, ORANGE_HIGHLIGHT_COLOR, YELLOW_HIGHLIGHT_COLOR, GREEN_HIGHLIGHT_COLOR};

	public CharSequence mainText, timeText;
	public String progressText, bookTitle;
	public int textOffset, pagePosition;
	public boolean isLastPage, isArabic;

	/**
	 * One end of the current selection, as an offset in the displayed text
	 */
	public int selectionAnchor;
	/**
	 * The other end of the current selection
	 */
	public int selectionFocus;
	public int lastSelectionStart, lastSelectionEnd;
	public int touchX, touchY;

	public final Paint backgroundPaint = new Paint();


	public ReaderTextView mainTextView;
	public TextView progressTextView, timeTextView;
	public FrameLayout contextMenu;
	public LinearLayout contextMenuFront, contextMenuBack;
	public View pointerFront, pointerBack;

	public LinkedList<NotesAndMarks> notesAndMarks;
	/**
	 * The mark a long press made, until a colour or a note is chosen for it: closing its menu drops it.
	 */
	public NotesAndMarks passingMark;
	public ReaderColors readerColors;
	public DisplayDimens layoutMetrics;
	public FrameLayout pageRoot;
	public Font font;
	public JustifiedLayout pageLayout;
	public RelativeLayout noteHolderLayout;
	public EpubReaderFragment pageHost;

	public int textSize, lineSpacingIndex, mainTextWidth;

	public ObjectAnimator highlightAnimator;    ///<animator used for the annotation highlight
	public String textSource;
	public EpubReaderFragment readerHost;
	public MagnifierView overlayView;


	public boolean isJustified, showDebugMarker;
	/**
	 * A long press started a selection and the magnifier is shown until the finger is lifted.
	 */
	public boolean hasPendingSelection;
	public boolean showBorder;

	public int pendingNotePosition = -1;

	public static Bitmap sharedBitmap;

	public Bitmap pageBitmap;


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Saved state is used only when no text was set before the view is created, so values set
		// by the creator are never overwritten.
		if (savedInstanceState != null && mainText == null) {

			mainText = savedInstanceState.getCharSequence("extra_main_text");
			textOffset = savedInstanceState.getInt("extra_offset");
			pagePosition = savedInstanceState.getInt("extra_position");
			isLastPage = savedInstanceState.getBoolean("extra_last_page");
			progressText = savedInstanceState.getString("extra_progress_text");
			timeText = savedInstanceState.getCharSequence("extra_time_text");
			FragmentActivity activity = getActivity();
			// After process death the shared holders may be gone, so they are recreated before
			// use.
			if (FontHolder.instance == null) FontHolder.instance = new FontHolder(activity);
			font = FontHolder.instance.fonts.get(savedInstanceState.getString("extra_font_name"));
			if (font == null) font = Font.DEFAULT;
			textSize = savedInstanceState.getInt("extra_text_size");
			lineSpacingIndex = savedInstanceState.getInt("extra_line_spacing");
			isJustified = savedInstanceState.getBoolean("extra_justification");
			readerColors = (ReaderColors) savedInstanceState.getSerializable("extra_reader_colors");
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			if (DisplayDimens.instance == null) DisplayDimens.instance = new DisplayDimens(displayMetrics);
			layoutMetrics = DisplayDimens.instance;
			textSource = savedInstanceState.getString("extra_text_source");
			mainTextWidth = savedInstanceState.getInt("extra_main_text_width");
			isArabic = savedInstanceState.getBoolean("extra_is_arabic");
			bookTitle = savedInstanceState.getString("extra_book_title");
			showBorder = savedInstanceState.getBoolean("extra_show_boarder");
			if (readerColors == null) readerColors = ReaderColors.LIGHT;
			backgroundPaint.setColor(readerColors.getBackgroundColor());
			backgroundPaint.setStyle(Paint.Style.FILL);
			Serializable notesAndMarksArray = savedInstanceState.getSerializable("extra_highlights_array");
			notesAndMarks = new LinkedList<>();
			if (notesAndMarksArray != null) {
				// The marks are saved as a NotesAndMarks[] and read back as Object[], then cast
				// one by one. A missing key gives an empty list.
				for (Object o : ((Object[]) notesAndMarksArray))
					notesAndMarks.add((NotesAndMarks) o);
			}
		}
		pageRoot = (FrameLayout) inflater.inflate(R.layout.reader_page, container, false);
		if (pageRoot == null) return null;
		if (mainTextView == null) {
			setupPageViews();
		}

		return pageRoot;
	}


	/**
	 * Called when we're all set up and need to show all the dynamic layout cruft.
	 */
	public final void setupPageViews() {

		// Without text or an activity, this retries every 200ms with no retry limit.
		if (mainText == null || getActivity() == null) {
			pageRoot.postDelayed(this::setupPageViews, 200);
			return;
		}

		/**
		 * Views created along with the fragment
		 */
		contextMenu = pageRoot.findViewById(R.id.page_context_menu);
		FrameLayout readerText = pageRoot.findViewById(R.id.reader_text);
		contextMenuFront = pageRoot.findViewById(R.id.page_context_menu_front);
		contextMenuBack = pageRoot.findViewById(R.id.page_context_menu_back);
		pointerFront = pageRoot.findViewById(R.id.page_context_menu_pointerFront);
		pointerBack = pageRoot.findViewById(R.id.page_context_menu_pointerBack);
		noteHolderLayout = pageRoot.findViewById(R.id.page_noteHolderRelativeLayout);
		progressTextView = pageRoot.findViewById(R.id.page_progressTextView);
		timeTextView = pageRoot.findViewById(R.id.page_timeTextView);
		mainTextView = pageRoot.findViewById(R.id.page_mainTextView);


		// A page with empty text gets no styling, overlay, touch handling or text build.
		if (mainText.equals("") || mainTextView == null) {
			return;
		}

		if (font == null) font = Font.DEFAULT;
		if (isArabic) {  // styling main text view
			mainTextView.setTypeface(font.getTypeface());
			mainTextView.setGravity(Gravity.RIGHT);
		} else {
			mainTextView.setTypeface(font.getEnTypeface());
			mainTextView.setGravity(Gravity.LEFT);
		}

		// lineSpacingIndex must be a valid index into the font's multiplier array.
		mainTextView.setLineSpacing(0, font.getLineSpaceMultiplier()[lineSpacingIndex]);
		mainTextView.setTextDirection(isArabic ? View.TEXT_DIRECTION_ANY_RTL : View.TEXT_DIRECTION_LTR);
		mainTextView.setTextSize(textSize);
		mainTextView.getPaint().setAntiAlias(true);  //turning on anti-aliasing
		mainTextView.getPaint().setLinearText(true);   //turning on linear text
		mainTextView.getPaint().setSubpixelText(true);  //turning on sub-pixel text
		mainTextView.setTextColor(readerColors.getForegroundColor());  //the color of the main text

		pageRoot.setBackgroundResource(readerColors.getBackgroundDrawable(showBorder)); //the background depends on whether a border is shown

		IxtaraFileInfo info = BookArchive.getBookInfo(textSource);
		if (info != null)
			if (info.isSample) //checks whether the book opened is a sample? if true, modify the ui
				progressTextView.setVisibility(View.INVISIBLE);

		timeTextView.setText(timeText);
		progressTextView.setText(progressText);
		timeTextView.setTextColor(readerColors.getForegroundLightColor());
		progressTextView.setTextColor(readerColors.getForegroundLightColor());

		// Note markers move to the right for left-to-right text; Arabic keeps the layout's own
		// gravity.
		if (!isArabic) {
			((android.widget.FrameLayout.LayoutParams) noteHolderLayout.getLayoutParams()).gravity = Gravity.RIGHT;
		}

		overlayView = new MagnifierView(this, getActivity());

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		overlayView.setLayoutParams(lp);

		pageRoot.addView(overlayView);  // add overlay view to the main page

		pageRoot.setOnTouchListener(new TextSelectionGesture(this, getActivity()));  //handles touches for text selection on the page
		bindContextMenuListeners();  //adds the click listeners of the context menu buttons
		Thread pageTextThread = new Thread(this::rebuildPageText);
		pageTextThread.start();
	}


	public final void onShareClick(View v) {
		String quote = mainTextView.getSelectedText() + "\n" + bookTitle + "\n";
		readerHost.readerListener.onShareBook(quote);
	}

	public final void onColorPicked(View v) {
		if (mainTextView == null || mainTextView.getText() == null) return;
		int selectedRect;
		// These indexes must match the order of highlightColors.
		if (v.getId() == R.id.context_menu_colorBlueButton) {
			selectedRect = 0;
		} else if (v.getId() == R.id.context_menu_colorGreenButton) {
			selectedRect = 3;
		} else if (v.getId() == R.id.context_menu_colorOrangeButton) {
			selectedRect = 1;
		} else {  // yellow button
			selectedRect = 2;
		}

		int start = mainTextView.getStartIndex();
		int end = mainTextView.getEndIndex();
		if (start == end) return;

		CharSequence str = mainTextView.getText();
		/**
		 * str is copied here because the modifications performed in the following part
		 * are not done on mainTextView directly, but rather on a new object, and setText is called
		 * after processing is done, and not on every addition/removal of a span. More optimized
		 */
		SpannableString workableString = new SpannableString(str);

		int nOffset = textOffset;
		MarkSpan[] spans = workableString.getSpans(start, end, MarkSpan.class);
		NotesAndMarks mark = null;
		if (spans != null) {
			// Among overlapping marks, a note (type 0) is kept once found; otherwise the last
			// span's mark wins. Every mark span in the range is removed.
			for (MarkSpan sp : spans) {
				if (mark == null || mark.getType() != 0) {  //type, 0 for note, 1 for bookmark and 2 for mark
					mark = sp.marks;
				}
				workableString.removeSpan(sp); //remove any highlight if it exists
			}
		}

		// The offsets are saved against the unjustified text and made book-wide with textOffset,
		// so they survive changes to justification or page breaks.
		mark.setFromOffset(nOffset + pageLayout.toOriginalOffset(start));  //save properties to be accessed in saveHighlights()
		mark.setToOffset(nOffset + pageLayout.toOriginalOffset(end));
		mark.setColor(selectedRect);  //this is not actually the value of the color, rather it is the index to commonly used [4] hexadecimals of colors
		passingMark = null;

		// Type 2 marks also store a snippet of the selected text.
		if (mark.getType() == 2) {
			mark.setDisplayText(getTextSnippet(start, end));
		}

		//save highlight
		workableString.setSpan(new MarkSpan(selectedRect < 0 || selectedRect >= 4 ? YELLOW_HIGHLIGHT_COLOR : highlightColors[selectedRect], mark),
				start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  //the span shown on the ui to be visually displayed to the user. Highlight

		/**
		 * workableString is set directly on main ui mainTextView
		 */

		mainTextView.setText(workableString);
		saveHighlights();
	}

	// you get here if a note mark is clicked
	public final void onNoteMarkClick(View v) {
		NotesAndMarks mark = (NotesAndMarks) v.getTag();
		NoteHolder holder = new NoteHolder(this);
		new NoteDialog(mark, holder).show(requireActivity().getSupportFragmentManager(), "addNote");
	}

	public final void bindContextMenuListeners() {
		pageRoot.findViewById(R.id.context_menu_deleteMarkButton).setOnClickListener(v -> {
			contextMenu.setVisibility(View.INVISIBLE);
			removeSelectedMarks(false);
		});
		pageRoot.findViewById(R.id.context_menu_addNoteButton).setOnClickListener(this::onAddNoteClick);
		pageRoot.findViewById(R.id.context_menu_searchButton).setOnClickListener(v -> {
			contextMenu.setVisibility(View.INVISIBLE);

			String searchQuery = mainTextView.getSelectedText();
			// Selections longer than 80 characters are not searched.
			if (searchQuery.length() > 80) {
				Toast.makeText(getActivity(), getString(R.string.can_not_do_search_toast), Toast.LENGTH_SHORT).show();
				return;
			}

			if (readerHost != null) readerHost.showSearchOptions(searchQuery);
			// A selection with no space drops its passing mark; longer selections and saved marks
			// stay.
			if (!searchQuery.toString().contains(" ")) removeSelectedMarks(true);
		});
		pageRoot.findViewById(R.id.context_menu_changeColorButton).setOnClickListener(this::flipToBackMenu);
		pageRoot.findViewById(R.id.context_menu_closeColorButton).setOnClickListener(this::flipToFrontMenu);
		pageRoot.findViewById(R.id.context_menu_shareButton).setOnClickListener(this::onShareClick);

		View.OnClickListener colorA = this::onColorPicked;
		pageRoot.findViewById(R.id.context_menu_colorBlueButton).setOnClickListener(colorA);
		pageRoot.findViewById(R.id.context_menu_colorGreenButton).setOnClickListener(colorA);
		pageRoot.findViewById(R.id.context_menu_colorOrangeButton).setOnClickListener(colorA);
		pageRoot.findViewById(R.id.context_menu_colorYellowButton).setOnClickListener(colorA);
	}

	public final void onAddNoteClick(View v) {
		contextMenu.setVisibility(View.INVISIBLE);
		if (mainTextView == null || mainTextView.getText() == null) return;

		int start = mainTextView.getStartIndex();
		int end = mainTextView.getEndIndex();
		if (start == end) return;

		// we find the mark span after the search, to store the Mark in this instance
		CharSequence text = mainTextView.getText();
		SpannableString workableString = new SpannableString(text); // Instead of directly modifying text which is the pointer for the actual text that is displayed on the screen
		MarkSpan[] spans = workableString.getSpans(start, end, MarkSpan.class);
		NotesAndMarks mark;
		// With no mark span under the selection, no dialog is shown.
		if (spans != null && spans.length > 0) {
			mark = spans[0].marks; // this way mark is never null
			for (NoteSpan sp : spans) if (sp.marks.getType() == 0) mark = sp.marks;
		} else return;
		passingMark = null;

		NoteHolder holder = new NoteHolder(this);
		new NoteDialog(mark, holder).show(requireActivity().getSupportFragmentManager(), "addNote");
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putCharSequence("extra_main_text", mainText);
		outState.putInt("extra_offset", textOffset);
		outState.putInt("extra_position", pagePosition);
		outState.putBoolean("extra_last_page", isLastPage);
		outState.putString("extra_progress_text", progressText);
		outState.putCharSequence("extra_time_text", timeText);
		outState.putInt("extra_text_size", textSize);
		outState.putInt("extra_line_spacing", lineSpacingIndex);
		outState.putBoolean("extra_justification", isJustified);
		outState.putSerializable("extra_reader_colors", readerColors);
		outState.putString("extra_text_source", textSource);

		FragmentActivity activity = getActivity();
		if (FontHolder.instance == null) FontHolder.instance = new FontHolder(activity);
		// The font name is found by identity. If the font is not in the map, the last key iterated
		// is saved; with an empty map it is "".
		String actualFontName = "";
		for (Map.Entry<String, Font> curP : FontHolder.instance.fonts.entrySet()) {
			actualFontName = curP.getKey();
			if (curP.getValue() == font) break;
		}
		outState.putString("extra_font_name", actualFontName);
		outState.putInt("extra_main_text_width", mainTextWidth);
		outState.putBoolean("extra_is_arabic", isArabic);
		outState.putString("extra_book_title", bookTitle);
		// The "boarder" spelling must match the key read in onCreateView.
		outState.putBoolean("extra_show_boarder", showBorder);
		if (notesAndMarks != null)
			outState.putSerializable("extra_highlights_array", notesAndMarks.toArray(new NotesAndMarks[notesAndMarks.size()]));
	}

	/**
	 * Returns the {start, end} offsets of the word under the touch point, or null when no line at
	 * or above the touch yields one. Ends are exclusive: a line's last word ends before the line's
	 * trailing space or newline, or at the line end where it has none (a page's last line).
	 */
	public final int[] findTextRangeAt(int x, int y) {
		Layout layout = mainTextView.getLayout();
		CharSequence str = mainTextView.getText();
		if (layout == null || str == null || pageLayout.justifiedSpaces == null) return null;
		boolean searchingForSecond = false;

		// The vertical coordinate is reduced by sidePadding and the horizontal by topPadding, the
		// same pairing handleTap uses. Both places must change together.
		y -= layoutMetrics.sidePadding;
		x -= layoutMetrics.topPadding;

		int currentLine = layout.getLineForVertical(y);

		for (int currentTry = currentLine; currentTry >= 0; currentTry--) {
			// justifiedSpaces can have fewer entries than the layout has lines. Lines past its end
			// are skipped, and the search moves to the line above.
			if (currentTry < pageLayout.justifiedSpaces.length && pageLayout.justifiedSpaces[currentTry].length != 0) {
				// first, generate a map of all text areas in this line
				int currentLineStart = layout.getLineStart(currentTry);
				int[] currentLineSpaces = pageLayout.justifiedSpaces[currentTry];

				if (searchingForSecond) {
					// getLineEnd is already absolute, so only the start gets currentLineStart
					// added.
					int wordStartInLine = currentLineSpaces[currentLineSpaces.length - 1] + 1;
					int wordEnd = lastWordEnd(layout, str, currentTry);

					return new int[]{currentLineStart + wordStartInLine, wordEnd};
				}

				// Spaces in justifiedSpaces are stored relative to the line start, so the touch
				// offset is made line-relative too. Example: line start 100, spaces {4, 9}, touch
				// at relative 6 gives {105, 109}; touch at 2 gives {100, 104}.
				int currentHorizontalPosition = layout.getOffsetForHorizontal(currentTry, x) - currentLineStart; // remove line offset shift

				for (int i = 0; i < currentLineSpaces.length; i++) {
					int currentSpace = currentLineSpaces[i];

					if (currentHorizontalPosition < currentSpace) {
						if (i == 0) {
							// 0 and n happen to be the places were end or start of lines might be near, so we must use
							// line end or start instead
							int wordEndInLine = currentSpace;

							return new int[]{currentLineStart, currentLineStart + wordEndInLine};
						} else {
							// otherwise, we just use the space index-1 and +1 to get end points, just like corner case of
							// first or last one. again adding the currentLineStart as offset
							int wordStartInLine = currentLineSpaces[i - 1] + 1;
							int wordEndInLine = currentSpace;

							return new int[]{currentLineStart + wordStartInLine, currentLineStart + wordEndInLine};
						}
					}
				}

				// the touch is after the last space, so take the last word of the line
				int wordStartInLine = currentLineSpaces[currentLineSpaces.length - 1] + 1;
				int wordEnd = lastWordEnd(layout, str, currentTry);

				return new int[]{currentLineStart + wordStartInLine, wordEnd};

			} else if (currentTry < pageLayout.justifiedSpaces.length && pageLayout.justifiedSpaces[currentTry].length == 0) {
				int lineStart = layout.getLineStart(currentTry);
				int lineEnd = lastWordEnd(layout, str, currentTry);
				if (lineStart != lineEnd) {
					return new int[]{lineStart, lineEnd};
				}
			}

			// lines above us are taken from their end
			searchingForSecond = true;
		}

		return null;
	}

	private static int lastWordEnd(Layout layout, CharSequence str, int line) {
		int end = layout.getLineEnd(line);
		return end > 0 && Character.isWhitespace(str.charAt(end - 1)) ? end - 1 : end;
	}


	public final String getTextSnippet(int start, int end) {
		if (mainTextView == null || mainTextView.getText() == null || start >= end || start < 0 || end > mainTextView.getText().length())
			return "";
		// Newlines become spaces so the snippet stays on one line.
		String candidate = mainTextView.getText().subSequence(start, end).toString().replace("\n", " ");
		// U+0640 (Arabic tatweel) is removed so stretched words read as in the source text.
		String octoBlackRemoved = candidate.replace("\u0640", "");
		// lets limit it to 250 characters
		if (octoBlackRemoved.length() > 250) {
			// Texts over 250 characters are cut at the first space at or after index 230, else at
			// 240, then " ..." is appended. Example: 300 characters with a space at 235 gives 235
			// characters plus " ...".
			int nextSpaceAfterLimit = octoBlackRemoved.indexOf(" ", 230);
			if (nextSpaceAfterLimit == -1) nextSpaceAfterLimit = 240;
			octoBlackRemoved = octoBlackRemoved.substring(0, nextSpaceAfterLimit) + " ...";
		}
		return octoBlackRemoved;
	}

	/**
	 * This method accepts what we have in mainText and fills in the extra text pixel parameters too.
	 * It is an expensive operation
	 * <p>
	 */
	public final void rebuildPageText() {

		// Kashida stretching is used for Arabic text in every font except AREF_RUQAA; everything
		// else is justified with spaces.
		boolean useKashidas = isArabic && !font.equals(Font.AREF_RUQAA);

		// We don't want to justify last page, as it won't reach margin-to-margin anyway.
		if (useKashidas)
			pageLayout = KashidaJustifier.justifyKashida(mainText, mainTextWidth, mainTextWidth - layoutMetrics.strokeWidth, mainTextView.getPaint(), !isLastPage);
		else
			pageLayout = SpaceJustifier.justifySpaces(mainText, mainTextWidth, mainTextWidth - layoutMetrics.strokeWidth, mainTextView.getPaint(), !isLastPage);

		SpannableStringBuilder finalText;

		// The justifier runs even when justification is off. Its offset maps and justifiedSpaces
		// are still needed by highlights, notes and word picking.
		if (isJustified) {
			finalText = pageLayout.justifiedText;
		} else {
			finalText = new SpannableStringBuilder(mainText);
		}

		// When justified, finalText is the pageLayout.justifiedText builder itself, so this
		// trimming also changes the text held by pageLayout.
		while (finalText.length() != 0 && Character.isWhitespace(finalText.charAt(finalText.length() - 1)))
			finalText.replace(finalText.length() - 1, finalText.length(), "");

		// Order matters: highlight spans and the pending-note span are placed on the text before
		// images are resolved. All of it is finished before the single post to the main thread.
		if (notesAndMarks != null && notesAndMarks.size() > 0) applyHighlightSpans(finalText);

		if (pendingNotePosition != -1) addPendingNoteSpan(finalText);

		resolveImageSpans(finalText);
		SpannableStringBuilder textToShow = finalText;

		// onPageTextReady touches views, so it always runs on the main looper.
		new Handler(Looper.getMainLooper()).post(() -> {
			onPageTextReady(textToShow);
		});
	}

	public final void resolveImageSpans(SpannableStringBuilder finalText) {
		ImageSpan[] imageSpans = finalText.getSpans(0, finalText.length(), ImageSpan.class);
		// A page whose trimmed text is one character carrying one image is treated as a full-page
		// image. That image is scaled to the text width and centred.
		boolean solidImagePage = finalText.toString().trim().length() == 1 && imageSpans.length == 1;

		if (imageSpans != null)
			for (ImageSpan imageSpan : imageSpans) {
				Drawable originalIcon = imageSpan.getDrawable();
				if (originalIcon == null) {
					finalText.removeSpan(imageSpan);
					continue;
				}
				Rect originalIconBounds = originalIcon.getBounds();

				int spanStart = finalText.getSpanStart(imageSpan);
				int spanEnd = finalText.getSpanEnd(imageSpan);
				int bitmapWidth = originalIconBounds.width();
				int bitmapHeight = originalIconBounds.height();


				if (solidImagePage) {
					float ratio = (float) bitmapHeight / bitmapWidth;
					bitmapWidth = mainTextWidth;
					bitmapHeight = (int) (ratio * bitmapWidth);
					mainTextView.post(() -> mainTextView.setGravity(Gravity.CENTER));
				}

				DisplayMetrics metrics = new DisplayMetrics();
				if (isAdded()) requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// Height budget for an image: display height minus icon, divider, side padding and
				// 40dp.
				int screenHeight = metrics.heightPixels - (layoutMetrics.iconSize + layoutMetrics.dividerHeight + layoutMetrics.sidePadding + (int) (40 * metrics.density));

				if (bitmapHeight > screenHeight) {
					float ratio = (float) screenHeight / bitmapHeight;
					bitmapHeight *= ratio;
					bitmapWidth *= ratio;
					bitmapHeight = (int) Math.floor(bitmapHeight);
					bitmapWidth = (int) Math.floor(bitmapWidth);
				}
				// Both sizes are kept at least 1 because the Bitmap creation calls below reject
				// zero or negative sizes.
				if (bitmapHeight < 1) bitmapHeight = 1;
				if (bitmapWidth < 1) bitmapWidth = 1;
				String source = imageSpan.getSource();
				BitmapDrawable wrappedDrawable = null;
				if (getActivity() != null && getActivity().getResources() != null) {
					// resolve image resource to an actual Bitmap object
					Bitmap bitmap = null;

					String fileToResolve = textSource;
					String resourceName = source;
					// At most one "/", one "./" and one "../" prefix is stripped, in this order.
					// Example: "../images/a.png" becomes "images/a.png", which is then looked up
					// inside the book archive.
					if (resourceName.startsWith("/")) resourceName = resourceName.substring(1);
					if (resourceName.startsWith("./")) resourceName = resourceName.substring(2);
					if (resourceName.startsWith("../")) resourceName = resourceName.substring(3);

					File packagedFile = new File(fileToResolve);
					if (packagedFile.exists())
						try (ZipFile packagedFileZipFile = new ZipFile(packagedFile)) {
							// read the image from the packaged file
							ZipEntry imageContentsEntry = packagedFileZipFile.getEntry(resourceName);
							// The exact entry name is tried first; the fallback scans every entry
							// and accepts the first case-insensitive match.
							if (imageContentsEntry == null) {
								// either file could not be found or we have a case mismatch (or something)
								// collect all zip entries
								Enumeration<? extends ZipEntry> zipEnum = packagedFileZipFile.entries();
								while (zipEnum.hasMoreElements()) {
									// find matching zip entry for the specified resource
									ZipEntry curE = zipEnum.nextElement();
									if (curE.getName().equalsIgnoreCase(resourceName)) {
										imageContentsEntry = curE;
										break;
									}
								}
							}
							if (imageContentsEntry != null) {
								// found the image

								// decode image dimensions
								InputStream imageStream = packagedFileZipFile.getInputStream(imageContentsEntry);
								BitmapFactory.Options imageOptions = new BitmapFactory.Options();
								imageOptions.inJustDecodeBounds = true; // we just want dimensions
								BitmapFactory.decodeStream(imageStream, null, imageOptions);
								imageStream.close();

								// The bounds pass consumed the first stream, so a fresh one is
								// opened for the real decode.
								imageStream = packagedFileZipFile.getInputStream(imageContentsEntry);
								int sampleSize = 1;
								// The sample size doubles while a third of both decoded sides
								// still exceeds the target. Example: a 2400x3000 image for a
								// 400x300 target gives thirds of 800x1000. Size 2 is reached; at
								// 2, 400 is not above 400, so decoding stops at 2, yielding
								// 1200x1500 before final scaling.
								if (imageOptions.outHeight > bitmapHeight || imageOptions.outWidth > bitmapWidth) {
									int reducedHeight = imageOptions.outHeight / 3;
									int reducedWidth = imageOptions.outWidth / 3;

									// increase sample size by powers of 2 as long as a third of the size is still greater than
									// the requested size
									while ((reducedHeight / sampleSize) > bitmapHeight && (reducedWidth / sampleSize) > bitmapWidth) {
										sampleSize *= MAX_IMAGE_SAMPLE_SIZE;
									}
								}

								imageOptions.inSampleSize = sampleSize;
								imageOptions.inJustDecodeBounds = false;
								// RGB_565 uses half the memory of ARGB_8888 but has no alpha
								// channel.
								imageOptions.inPreferredConfig = Bitmap.Config.RGB_565;
								imageOptions.inDither = true;

								// now that we know which size we want, let's decode it.
								bitmap = BitmapFactory.decodeStream(imageStream, null, imageOptions);
								imageStream.close();
							}

							packagedFileZipFile.close();
						} catch (Exception e) {
							Log.e("TextResourcesSolver", "error while opening image " + resourceName + " from file " + fileToResolve, e);
						}

					if (bitmap != null) {
						Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
						if (resizedBitmap != bitmap) {
							bitmap.recycle();
						}
						if (resizedBitmap != null) {
							Bitmap copyBitmap;
							if (resizedBitmap.getConfig() == null) // config may be unknown, default to RGB_565
								copyBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
							else
								copyBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, resizedBitmap.getConfig());

							// The image is drawn over white, so any transparent areas show as
							// white rather than black.
							copyBitmap.eraseColor(Color.WHITE);

							Canvas copyCanvas = new Canvas(copyBitmap);
							copyCanvas.drawBitmap(resizedBitmap, 0, 0, null);
							if (resizedBitmap != copyBitmap) {
								resizedBitmap.recycle();
							}
							resizedBitmap = copyBitmap;

							wrappedDrawable = new android.graphics.drawable.BitmapDrawable(getActivity().getResources(), resizedBitmap);
							// ImageSpan sizes itself from the drawable bounds, so they must be
							// set.
							wrappedDrawable.setBounds(0, 0, wrappedDrawable.getIntrinsicWidth(), wrappedDrawable.getIntrinsicHeight());
						}
					}
				}

				// The old span is always removed. If the image could not be read or decoded, the
				// placeholder character stays with no image.
				finalText.removeSpan(imageSpan);

				if (wrappedDrawable != null)
					finalText.setSpan(new ImageSpan(wrappedDrawable, Objects.requireNonNull(imageSpan.getSource())), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
	}

	public final void addPendingNoteSpan(SpannableStringBuilder finalText) {
		if (pendingNotePosition == -1) return;

		// pendingNotePosition is a book-wide offset; subtracting textOffset makes it page-relative
		// before mapping into the displayed text.
		int initialIndex = isJustified ? pageLayout.toJustifiedOffset(pendingNotePosition - textOffset) : pageLayout.toOriginalOffset(pendingNotePosition - textOffset);
		int endIndex = Math.min(initialIndex + 4, finalText.length());
		// The highlight ends at the first space or newline after the start character. If there is
		// none, it ends 4 characters after the start, capped at the text length. Example: start 10
		// with a space at 14 marks 10..14.
		for (int i = initialIndex + 1; i < finalText.length(); i++) {
			if (finalText.charAt(i) == ' ' || finalText.charAt(i) == '\n') {
				endIndex = i;
				break;
			}
		}
		// This SpanColorHolder is what onPageTextReady looks for to start the highlight animation.
		finalText.setSpan(new SpanColorHolder(), initialIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public final void saveHighlights() {
		// called after context menu changes to enumerate all highlight in the view and save
		// them

		// The way highlights are saved, we can only modify them with this interface, not by highlighting on top of them
		if (mainTextView == null || mainTextView.getText() == null) return;

		// Marks are read back from the spans now shown, so the view text is the source of truth
		// here.
		SpannableString str = new SpannableString(mainTextView.getText());

		int nOffset = textOffset;

		MarkSpan[] spans = str.getSpans(0, mainTextView.getText().length(), MarkSpan.class);
		if (spans == null) return;
		ArrayList<NotesAndMarks> allMarks = new ArrayList<>(spans.length);
		for (MarkSpan mark : spans) {
			if (mark.marks != null) {
				allMarks.add(mark.marks);
			}
		}

		// keep at most one bookmark of the previous list
		for (NotesAndMarks marks : notesAndMarks)
			if (marks.getType() == 1) { // NotesAndMarks.ACTION_BOOKMARK
				allMarks.add(marks);
				break;
			}

		// Bookmarks carry no span, so the first bookmark from the previous list is carried over.
		// All other previous entries are replaced by what the view shows.
		notesAndMarks.clear();
		notesAndMarks.addAll(allMarks);
		if (readerHost != null) {
			int enumerateEndOffset = nOffset + mainText.length();
			if (readerHost.marks == null) readerHost.marks = new ArrayList<>();
			// Marks of this page that it no longer shows were deleted.
			boolean deleted = readerHost.marks.removeIf(m -> ((NotesAndMarks) m).getFromOffset() >= nOffset
					&& ((NotesAndMarks) m).getFromOffset() < enumerateEndOffset && !allMarks.contains(m));
			if (!allMarks.isEmpty() || deleted) {
				// append new marks to the current holder
				for (int i = 0; i < allMarks.size(); i++) {
					// contains (equals) skips the marks the host already holds.
					if (!readerHost.marks.contains(allMarks.get(i)))
						readerHost.marks.add(allMarks.get(i));
				}
				if (readerHost.readerListener != null)
					readerHost.readerListener.onSyncNotesAndMarks(readerHost.marks);
			}
		}

		// Marker views are rebuilt after every save so note icons follow the current spans.
		addNoteMarkerViews();
	}

	public final void hideContextMenu() {
		if (contextMenu != null) {
			contextMenu.setVisibility(View.INVISIBLE);
		}
		if (!mainTextView.getSelectedText().toString().contains(" ")) removeSelectedMarks(true);
	}

	public final void removeSelectedMarks(boolean passingOnly) {
		// remove all marks in between the current selection, or only the passing mark of a long press
		if (mainTextView == null || mainTextView.getText() == null) return;
		int start = mainTextView.getStartIndex();
		int end = mainTextView.getEndIndex();
		if (start == end) return;

		SpannableString workableString = new SpannableString(mainTextView.getText());

		MarkSpan[] spans = workableString.getSpans(start, end, MarkSpan.class);
		if (spans != null) {
			for (MarkSpan selectedSpan : spans)
				if (!passingOnly || selectedSpan.marks == passingMark) workableString.removeSpan(selectedSpan);
		}

		mainTextView.setText(workableString);
		boolean useKashidas = isArabic && !font.equals(Font.AREF_RUQAA);

		// Recalculate the justifiedSpaces here after marks are removed
		if (useKashidas)
			pageLayout = KashidaJustifier.justifyKashida(mainText, mainTextWidth, mainTextWidth - layoutMetrics.strokeWidth, mainTextView.getPaint(), !isLastPage);
		else
			pageLayout = SpaceJustifier.justifySpaces(mainText, mainTextWidth, mainTextWidth - layoutMetrics.strokeWidth, mainTextView.getPaint(), !isLastPage);
		saveHighlights();
	}

	public final void addNoteMarkerViews() {
		// remove all marker views
		if (mainTextView == null || mainTextView.getText() == null || mainTextView.getLayout() == null)
			return;
		Layout mainTextLayout = mainTextView.getLayout();
		// Existing markers are cleared first so repeated calls do not stack icons.
		noteHolderLayout.removeAllViews();

		int iconWidth = layoutMetrics.buttonSize;
		int iconHeight = layoutMetrics.actionSize;

		CharSequence mainTextSeq = mainTextView.getText();
		if (!(mainTextSeq instanceof Spanned)) return;

		Spanned str = (Spanned) mainTextSeq;
		int lineTop;

		// take note marks, render marks for notes
		MarkSpan[] marks = str.getSpans(0, str.length(), MarkSpan.class);
		for (MarkSpan span : marks) {
			if (span.marks == null) continue;
			if (span.marks.getType() == 0) { //note mark
				// Each note icon is aligned with the top of the line where its span starts.
				lineTop = mainTextLayout.getLineTop(mainTextLayout.getLineForOffset(str.getSpanStart(span))) + layoutMetrics.sidePadding;
				View notesImage = new View(getActivity());
				notesImage.setBackgroundResource(R.drawable.ab_notes);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
				lp.topMargin = lineTop;
				notesImage.setLayoutParams(lp);
				notesImage.setTag(span.marks);
				notesImage.setOnClickListener(this::onNoteMarkClick);
				noteHolderLayout.addView(notesImage);
			}
		}

		// render marks for bookmark if page contains bookmark
		int markerWidth = layoutMetrics.popupHeight;
		int markerHeight = layoutMetrics.popupWidth;
		boolean thisPageHasBookmark = false;
		// At most one bookmark icon is drawn, however many bookmarks the page has.
		for (NotesAndMarks mark : notesAndMarks) { // NotesAndMarks.ACTION_BOOKMARK
			if (mark.getType() == 1) {
				thisPageHasBookmark = true;
				break;
			}
		}
		if (thisPageHasBookmark) {
			View bookmarkImage = new View(getActivity());
			bookmarkImage.setBackgroundResource(R.drawable.ic_saved);
			bookmarkImage.setLayoutParams(new RelativeLayout.LayoutParams(markerWidth, markerHeight));
			noteHolderLayout.addView(bookmarkImage);
		}
	}

	/**
	 * This method is called to wrap up the work done by {@link #rebuildPageText()}.
	 * It updates mainTextView and the selection UI
	 * <p>
	 */
	public final void onPageTextReady(SpannableStringBuilder finalText) {
		mainTextView.setText(finalText);

		try {
			if (notesAndMarks != null && notesAndMarks.size() > 0) addNoteMarkerViews();
			// animate the pending highlight, if there is one
			SpanColorHolder[] spans = finalText.getSpans(0, finalText.length(), SpanColorHolder.class);
			// Only the first pending-highlight holder is animated.
			if (spans.length != 0) animateHighlight(finalText, spans[0]);
		} catch (Exception e) {
		}
	}

	/**
	 * Tap handling order: a tap on a mark opens or closes the context menu. Otherwise, a tap right
	 * after following a link is ignored. Otherwise, a link under the tap is followed. Otherwise,
	 * the context menu is closed or the reader controls are toggled.
	 */
	public static void handleTap(ReaderPageFragment fragment, final int x, final int y, boolean justOpenedFromLink) {
		if (fragment.readerHost == null) return;

		if (fragment.mainTextView.getText() != null && fragment.mainTextView.getText() instanceof Spanned) {
			Spanned str = (Spanned) fragment.mainTextView.getText();
			Layout layout = fragment.mainTextView.getLayout();

			if (layout == null) return;
			int[] targetA = null;
			int modX = x - fragment.layoutMetrics.topPadding;
			int modY = y - fragment.layoutMetrics.sidePadding; // vertical coordinate of the click on the text

			int tLine = layout.getLineForVertical(modY); // the line where the cursor is

			MarkSpan[] spans;
			spans = str.getSpans(0, str.length(), MarkSpan.class);
			for (MarkSpan sp : spans) {
				if (sp.marks == null) continue;

				int spanStart = str.getSpanStart(sp);
				int sLine = layout.getLineForOffset(spanStart);
				int spanEnd = str.getSpanEnd(sp);
				int eLine = layout.getLineForOffset(spanEnd);

				if (tLine >= sLine && tLine <= eLine) {
					float p = layout.getPrimaryHorizontal(spanStart);
					float r = layout.getPrimaryHorizontal(spanEnd);
					float tX = modX;

					int offsetForClick = layout.getOffsetForHorizontal(tLine, tX); // this is where the line has been clicked

					// A single-line span must contain the tap horizontally. On a span's first line
					// only the start side is checked, and on its last line only the end side. A
					// middle line always matches.
					if (sLine == eLine) {
						// In Arabic text the start of a span lies right of its end, so the
						// comparisons are mirrored.
						if (fragment.isArabic) {
							if (tX <= p && tX >= r) {
								targetA = new int[]{spanStart, spanEnd, offsetForClick};
								break;
							}
						} else {
							if (tX >= p && tX <= r) {
								targetA = new int[]{spanStart, spanEnd, offsetForClick};
								break;
							}
						}
					} else if (tLine == sLine) {
						if (fragment.isArabic) {
							if (tX <= p) {
								targetA = new int[]{spanStart, spanEnd, offsetForClick};
								break;
							}
						} else {
							if (tX >= p) {
								targetA = new int[]{spanStart, spanEnd, offsetForClick};
								break;
							}
						}
					} else if (tLine == eLine) {
						if (fragment.isArabic) {
							if (tX >= r) {
								targetA = new int[]{spanStart, spanEnd, offsetForClick};
								break;
							}
						} else {
							if (tX <= r) {
								targetA = new int[]{spanStart, spanEnd, offsetForClick};
								break;
							}
						}
					} else { // a line between the first and the last line of the span
						targetA = new int[]{spanStart, spanEnd, offsetForClick};
						break;
					}
				}
			}


			if (targetA != null) {
				// you have selected a word on the script
				fragment.mainTextView.setSelectionRange(targetA[0], targetA[1]);
				int offset = targetA[2];

				if (fragment.contextMenu.getVisibility() == View.VISIBLE) {
					fragment.hideContextMenu();
				} else {
					int leftMargin, topOfMenuMargin;

					// we know that the touch is within the control, so we can show our menu
					fragment.contextMenu.setVisibility(View.VISIBLE);
					int sLine = layout.getLineForOffset(offset);
					float startX = layout.getPrimaryHorizontal(offset);
					// The menu is centred on the tapped character and sits thumbnailHeight above
					// its line.
					leftMargin = (int) (startX + fragment.layoutMetrics.topPadding - fragment.layoutMetrics.thumbnailWidth / 2);
					topOfMenuMargin = layout.getLineTop(sLine) + fragment.layoutMetrics.sidePadding - fragment.layoutMetrics.thumbnailHeight;


					// correct menu position if we flow
					if (leftMargin < 0) leftMargin = 0;
					// The menu is kept inside the page width.
					if (leftMargin > fragment.pageRoot.getWidth() - fragment.layoutMetrics.thumbnailWidth)
						leftMargin = fragment.pageRoot.getWidth() - fragment.layoutMetrics.thumbnailWidth;


					String selection = fragment.mainTextView.getSelectedText().toString().trim();
					// a single non-Arabic word
					boolean isWord = !fragment.isArabic && !selection.isEmpty() && !selection.contains(" ");
					// Above the top edge, a single non-Arabic word pins the menu to 0; anything
					// else keeps half of the negative offset.
					if (topOfMenuMargin < 0) {
						if (isWord)
							topOfMenuMargin = 0;
						else
							topOfMenuMargin /= 2;
					}

					FrameLayout.LayoutParams contextMenuLayout = (FrameLayout.LayoutParams) fragment.contextMenu.getLayoutParams();
					contextMenuLayout.setMargins(leftMargin, topOfMenuMargin, 0, 0);
					fragment.contextMenu.setLayoutParams(contextMenuLayout);

					fragment.contextMenuFront.setVisibility(View.VISIBLE);
					fragment.contextMenuBack.setVisibility(View.GONE);  //the back menu is shown with a FlipAnimation

					/**
					 * Moves the pin with the menu
					 */
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fragment.pointerBack.getLayoutParams();

					assert lp != null;
					// Whatever the clamping shifted the menu by is taken off the pointer margin,
					// so the pointer still sits over the tap. Example: an unclamped margin of -30
					// clamped to 0 moves the pointer 30px left of the menu centre.
					lp.leftMargin = fragment.contextMenu.getWidth() / 2 - fragment.pointerBack.getWidth() / 2 - (leftMargin - (int) (startX + fragment.layoutMetrics.topPadding - fragment.layoutMetrics.thumbnailWidth / 2));
					fragment.pointerBack.setLayoutParams(lp);
					fragment.pointerFront.setLayoutParams(lp);

				}

				if (fragment.readerHost.autoHideController != null)
					fragment.readerHost.autoHideController.hideControls();
				return;
			}

			if (justOpenedFromLink) return;


			int modifiedX = x - fragment.layoutMetrics.topPadding;
			int modifiedY = y - fragment.layoutMetrics.sidePadding;

			// first, identify the line based on the vertical coordinate
			int lineOfClick = layout.getLineForVertical(modifiedY);
			// second, build a horizontal threshold and check against document positions
			int thresholdX = fragment.layoutMetrics.labelSize;
			// The tap is widened by labelSize on each side.
			int leftThreshold = modifiedX - thresholdX;
			int rightThreshold = modifiedX + thresholdX;

			URLSpan link = null;
			URLSpan[] linkSpans;
			linkSpans = str.getSpans(0, str.length(), URLSpan.class);

			for (URLSpan sp : linkSpans) {
				if (sp.getURL() == null) continue;

				int spanStart = str.getSpanStart(sp);
				int sLine = layout.getLineForOffset(spanStart);
				int spanEnd = str.getSpanEnd(sp);
				int eLine = layout.getLineForOffset(spanEnd);

				if (lineOfClick >= sLine && lineOfClick <= eLine) {
					float p = layout.getPrimaryHorizontal(spanStart);
					float r = layout.getPrimaryHorizontal(spanEnd);

					if (sLine == eLine) {
						// A single-line link matches only when the widened tap window covers the
						// whole link, from p to r.
						if (leftThreshold <= p && rightThreshold >= r) {
							link = sp;
							break;
						}
					} else if (lineOfClick == sLine) {
						if (leftThreshold <= p) {
							link = sp;
							break;
						}
					} else if (lineOfClick == eLine) {
						if (rightThreshold >= r) {
							link = sp;
							break;
						}
					} else {
						link = sp;
						break;
					}
				}
			}

			if (link == null || link.getURL() == null || link.getURL().length() == 0) {
				if (fragment.contextMenu.getVisibility() == View.VISIBLE) {
					fragment.hideContextMenu();
				} else {
					// toggle the reader controls
					ReaderControlsController controller = fragment.readerHost.autoHideController;
					if (controller != null) {
						if (controller.controlsVisible) {
							controller.hideControls();
						} else {
							controller.actionBar.show();
							controller.controlsView.setVisibility(View.VISIBLE);
							// Removing hideRunnable cancels any pending auto-hide, so shown
							// controls stay up.
							controller.handler.removeCallbacks(controller.hideControlsTask);
							BaseReaderFragment listener = controller.listener;
							if (listener != null) {
								((ControlsListener) listener).onControlsVisibilityChanged(true);
							} else {
								Log.e("c", "show: mListener null");
							}
							controller.activity.getWindow().setFlags(0, 768);
							controller.controlsVisible = true;
						}
					}
				}
				return;
			}

			String currentLink = link.getURL();
			// Only http and mailto links leave the app; anything else is treated as an anchor
			// inside the book.
			if (fragment.getContext() != null && (currentLink.startsWith("http") || currentLink.startsWith("mailto"))) {
				fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentLink)));
			} else {
				// go to href anchor

				int current = fragment.textOffset; //textOffset is of current page
				EpubReaderFragment epubFragment = fragment.readerHost;
				PageAdapter epubAdapter = epubFragment.pagerAdapter;

				int pageToGoTo = -1;
				if (epubAdapter.bookInfo != null) {
					// A bare "#anchor" is prefixed with BookArchive.chapterPath(i), taking the
					// first i whose chapter starts after this page's offset. chapters.length is
					// used when no later chapter exists. substring(5) drops the first five
					// characters of that path, and the result must match the keys of
					// bookInfo.anchors.
					if (currentLink.startsWith("#")) {
						// prefix the anchor with the path of the current chapter
						StringBuilder fileUrl = new StringBuilder();
						for (int i = 1; i < epubAdapter.bookInfo.toc.length; i++) {
							if (current < epubAdapter.bookInfo.toc[i].startOffset) {
								fileUrl.append(BookArchive.chapterPath(i).substring(5));
								break;
							}
						}
						if (fileUrl.length() == 0)
							fileUrl.append(BookArchive.chapterPath(epubAdapter.bookInfo.toc.length).substring(5));
						fileUrl.append(currentLink);
						currentLink = fileUrl.toString();
					}

					// A missing anchor or an offset of -1 leaves pageToGoTo at -1, and the tap
					// does nothing.
					Integer offset = (Integer) epubAdapter.bookInfo.zipIndex.get(currentLink);
					if (offset != null && offset != -1)
						pageToGoTo = epubAdapter.getPageOfOffset(offset);
				}

				if (pageToGoTo != -1) {
					// settingsChanged is set before the jump.
					epubFragment.settingsChanged = true;
					epubFragment.goToPage(epubAdapter.getPageOffset(pageToGoTo), true);

				}


			}
		} else {
			// toggle the reader controls
			ReaderControlsController controller = fragment.readerHost.autoHideController;
			if (controller != null) {
				if (controller.controlsVisible) {
					controller.hideControls();
				} else {
					controller.actionBar.show();
					controller.controlsView.setVisibility(View.VISIBLE);
					controller.handler.removeCallbacks(controller.hideControlsTask);
					BaseReaderFragment listener = controller.listener;
					if (listener != null) {
						((ControlsListener) listener).onControlsVisibilityChanged(true);
					} else {
						Log.e("c", "show: mListener null");
					}
					controller.activity.getWindow().setFlags(0, 768);
					controller.controlsVisible = true;
				}
			}
		}
	}


	public final void applyHighlightSpans(SpannableStringBuilder finalTextCopy) {


		for (NotesAndMarks mark : notesAndMarks) {

			// Stored mark offsets are book-wide; subtracting textOffset makes them page-relative
			// before mapping into the displayed text.
			int correspondingStart = 0, correspondingEnd = 0;


			if (isJustified && pageLayout != null) {
				correspondingStart = pageLayout.toJustifiedOffset(mark.getFromOffset() - textOffset);
				correspondingEnd = pageLayout.toJustifiedOffset(mark.getToOffset() - textOffset);
			} else {
				// we have a current text offset
				// let's look at how the layouter displaces
				if (pageLayout != null)
					correspondingStart = pageLayout.toOriginalOffset(mark.getFromOffset() - textOffset);

				if (pageLayout != null)
					correspondingEnd = pageLayout.toOriginalOffset(mark.getToOffset() - textOffset);
			}

			// if end position is before start or is equal, do nothing. Otherwise crack on
			int finalBufferLength = finalTextCopy.length();

			// Marks of other pages, or ranges that map outside this buffer, are dropped here
			// rather than throwing in setSpan.
			if (correspondingEnd > correspondingStart && correspondingEnd <= finalBufferLength) {

				// A colour index outside 0..3 falls back to yellow.
				MarkSpan span = new MarkSpan(mark.getColor() < 0 || mark.getColor() >= 4 ?
						YELLOW_HIGHLIGHT_COLOR : highlightColors[mark.getColor()], mark);
				finalTextCopy.setSpan(span, correspondingStart, correspondingEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	public final void highlightSelection(NotesAndMarks mark) {
		int anchor = selectionAnchor;
		int focus = selectionFocus;
		int start, end;
		if (anchor < focus) {
			start = anchor;
			end = focus;
		} else {
			end = anchor;
			start = focus;
		}
		// The view selection is set before the range check, so an empty or reversed selection is
		// still shown.
		mainTextView.setSelectionRange(anchor, focus);
		if (start == -1 || start >= end || mainTextView.getText() == null) return;

		SpannableString workableString = new SpannableString(mainTextView.getText());
		// The end is clamped to the text's length, so a selection may end at the page's last character.
		if (end > workableString.length()) end = workableString.length();

		// replace any selection span in the range, reusing its mark if none was given
		SelectionSpan[] spans = workableString.getSpans(start, end, SelectionSpan.class);
		if (spans != null) {
			for (SelectionSpan sp : spans) {
				// When no mark is passed, the mark of an existing selection span in the range is
				// reused.
				if (mark == null) mark = sp.marks;
				workableString.removeSpan(sp);
			}
		}
		workableString.setSpan(new SelectionSpan(highlightColors[0], mark), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		try {
			mainTextView.setText(workableString);
		} catch (Exception e) {
			// If setText throws, all selection state is reset to an empty selection at 0.
			selectionAnchor = 0;
			selectionFocus = 0;
			lastSelectionStart = 0;
			lastSelectionEnd = 0;
			mainTextView.setSelectionRange(0, 0);
			return;
		}
		mainTextView.buildDrawingCache();
		mainTextView.invalidate();
	}

	/**
	 * Keeps the finished selection as a mark, the way onColorPicked stores one: the mark the
	 * selection started on, or else a new highlight (type 2) in yellow, the passing mark. Marks the
	 * selection overlaps are merged into it, a note among them being kept.
	 */
	public final void saveSelectionAsMark() {
		if (mainTextView == null || mainTextView.getText() == null || pageLayout == null) return;
		SpannableString workableString = new SpannableString(mainTextView.getText());
		SelectionSpan[] selections = workableString.getSpans(0, workableString.length(), SelectionSpan.class);
		if (selections == null || selections.length == 0) return;
		int start = workableString.getSpanStart(selections[0]);
		int end = workableString.getSpanEnd(selections[0]);
		NotesAndMarks mark = selections[0].marks;
		for (SelectionSpan selection : selections) workableString.removeSpan(selection);
		if (start >= end) return;

		for (MarkSpan span : workableString.getSpans(start, end, MarkSpan.class)) {
			start = Math.min(start, workableString.getSpanStart(span));
			end = Math.max(end, workableString.getSpanEnd(span));
			if (mark == null || mark.getType() != 0) mark = span.marks;
			workableString.removeSpan(span);
		}

		int fromOffset = textOffset + pageLayout.toOriginalOffset(start);
		int toOffset = textOffset + pageLayout.toOriginalOffset(end);
		if (mark == null) {
			mark = passingMark = new NotesAndMarks(fromOffset, toOffset, NotesAndMarks.TYPE_HIGHLIGHT, getTextSnippet(start, end),
					NotesAndMarks.HIGHLIGHT_COLOR_YELLOW_INDEX, 0);
		} else {
			mark.setFromOffset(fromOffset);
			mark.setToOffset(toOffset);
			if (mark.getType() == NotesAndMarks.TYPE_HIGHLIGHT) mark.setDisplayText(getTextSnippet(start, end));
		}

		int color = mark.getColor() < 0 || mark.getColor() >= 4 ? YELLOW_HIGHLIGHT_COLOR : highlightColors[mark.getColor()];
		workableString.setSpan(new MarkSpan(color, mark), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mainTextView.setText(workableString);
		mainTextView.setSelectionRange(start, end);
		saveHighlights();
	}

	public final void flipToBackMenu(View view) {
		// Flipping happens only while the back face is hidden, so repeated taps do not restart the
		// animation.
		if (contextMenuBack.getVisibility() == View.GONE) {
			FlipAnimation flipAnimation = new FlipAnimation(contextMenuFront, contextMenuBack);
			contextMenu.startAnimation(flipAnimation);
		}

	}

	public final void flipToFrontMenu(View v) {
		if (contextMenuFront.getVisibility() == View.GONE) {
			FlipAnimation flipAnimation = new FlipAnimation(contextMenuFront, contextMenuBack);

			// The same animation is reused with its views swapped to flip back to the front.
			flipAnimation.reverse = false;
			View t = flipAnimation.toView;
			flipAnimation.toView = flipAnimation.fromView;
			flipAnimation.fromView = t;

			contextMenu.startAnimation(flipAnimation);
		}
	}

	/**
	 * This method performs the animation for highlighting the selected annotation or search query result by
	 * animating the color of its span
	 *
	 * @param finalText     Text of the page in which the the annotation/string should be highlighted
	 * @param holderToStyle The {@link SpanColorHolder } that is used to identify the position in the text in which the
	 *                      annotation is positioned for the animation.
	 */
	public final void animateHighlight(SpannableStringBuilder finalText, SpanColorHolder holderToStyle) {
		// Both colours differ only in alpha (0xc0 to 0x30). ArgbEvaluator blends the channels
		// separately; plain int interpolation of packed ARGB would give wrong colours.
		highlightAnimator = ObjectAnimator.ofInt(holderToStyle, new SpanColorProperty(), new int[]{0xc0ff0042, 0x30ff0042});
		highlightAnimator.setEvaluator(new ArgbEvaluator());
		highlightAnimator.addUpdateListener(animation -> {
			// Changing the holder's colour does not redraw the view by itself, so the text is set
			// again on every frame.
			mainTextView.setText(finalText);
		});
		highlightAnimator.setDuration(700L);
		// Three repeats in REVERSE mode give four 700ms passes, 2.8s in total, ending on the more
		// opaque starting colour.
		highlightAnimator.setRepeatCount(3);
		highlightAnimator.setRepeatMode(ValueAnimator.REVERSE);
		highlightAnimator.start();
	}
}
