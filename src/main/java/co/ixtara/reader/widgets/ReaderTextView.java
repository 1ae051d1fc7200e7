/*
 * A text view that keeps its own selection range, apart from TextView's selection, and returns the
 * text in that range with U+0640 characters removed.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ReaderTextView extends AppCompatTextView {

    private int selectionStart;
    private int selectionEnd;

    public ReaderTextView(Context context) {
        super(context);
    }

    public ReaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns "" unless 0 <= start < end <= length().
     */
    public String getSelectedText() {
        if (getText() == null)
            return "";

        if (selectionStart >= selectionEnd)
            return "";

        if (selectionStart < 0 || selectionEnd > length())
            return "";

        // Stripping U+0640 can shorten the result: range 2 to 7 containing one such character
        // yields 4 characters, not 5.
        return getText().subSequence(selectionStart, selectionEnd).toString().replace("\u0640", "");
    }

    /**
     * No checks happen here. Reversed or out-of-range values are stored as given and only make
     * getSelectedText return an empty string.
     */
    public void setSelectionRange(int start, int end) {
        this.selectionStart = start;
        this.selectionEnd = end;
    }

    public int getStartIndex() {
        return selectionStart;
    }

    public int getEndIndex() {
        return selectionEnd;
    }
}
