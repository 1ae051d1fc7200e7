/*
 * Immutable bundle of text display choices, sent to the reader as a Serializable intent extra and
 * reported back through ReaderListener.onStyleChanged. Every option, justification included, is an
 * int code.
 */
package co.ixtara.reader.api;

import java.io.Serializable;

public class ReaderStyle implements Serializable {
    private final int textSize;
    private final int readerColor;
    private final int isJustified;
    private final int lineSpacing;
    private final int font;

    public ReaderStyle(int textSize, int readerColor, int isJustified, int lineSpacing, int font) {
        this.textSize = textSize;
        this.readerColor = readerColor;
        this.isJustified = isJustified;
        this.lineSpacing = lineSpacing;
        this.font = font;
    }

    public int getFont() {
        return font;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }




    public int getReaderColor() {
        return readerColor;
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Returns the stored int code, not a boolean.
     */
    public int isJustified() {
        return isJustified;
    }
}
