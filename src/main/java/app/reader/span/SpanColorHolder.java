package app.reader.span;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Background colour behind a found word or note, changed by an animator (SpanColorProperty) to
 * make it pulse.
 */
public final class SpanColorHolder extends CharacterStyle implements UpdateAppearance {

    public int color = 0xc0ff0042;

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.bgColor = color;
    }
}
