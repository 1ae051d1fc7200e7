package co.ixtara.app.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Input for a one-time code: digits only, at most as many as the code has. A phone sign-in code
 * has 6 digits; setNumChars changes the limit (the app's own server sends 5-digit codes).
 */
public class OtpEditText extends AppCompatEditText {

    private static final int DEFAULT_NUM_CHARS = 6;

    public OtpEditText(Context context) {
        super(context);
        init();
    }

    public OtpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OtpEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setNumChars(DEFAULT_NUM_CHARS);
    }

    /**
     * Limits the code to numChars digits; longer text already typed is cut to that length.
     */
    public void setNumChars(int numChars) {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(numChars)});
        if (getText() != null && getText().length() > numChars) {
            setText(getText().subSequence(0, numChars));
        }
    }
}
