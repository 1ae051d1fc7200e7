/*
 * Carries one note, bookmark, highlight or pinned view as a span of offsets, with a type, color,
 * display text, a deleted flag and a sent-to-server flag. Instances travel to the reader as
 * Serializable intent extras and come back through ReaderListener.onSyncNotesAndMarks. Overloads
 * taking int let 0/1 values from storage set the two flags.
 */
package co.ixtara.reader.api;

import java.io.Serializable;

public class NotesAndMarks implements Serializable {
    /**
     * Type codes stored in mType.
     */
    public static final int TYPE_NOTE = 0, TYPE_BOOKMARK = 1, TYPE_HIGHLIGHT = 2, TYPE_VIEW_PINNED = 3;
    /**
     * Index codes for the four highlight colors; the ARGB values below share the same order.
     */
    public static final int HIGHLIGHT_COLOR_BLUE_INDEX = 0, HIGHLIGHT_COLOR_ORANGE_INDEX = 1, HIGHLIGHT_COLOR_YELLOW_INDEX = 2, HIGHLIGHT_COLOR_GREEN_INDEX = 3;

    /**
     * ARGB values with alpha 0x80, so each highlight is about half transparent over the text.
     */
    public static final int HIGHLIGHT_COLOR_BLUE_VALUE = 0x804F8BFD;
    public static final int HIGHLIGHT_COLOR_ORANGE_VALUE = 0x80FFB665;
    public static final int HIGHLIGHT_COLOR_YELLOW_VALUE = 0x80FDF050;
    public static final int HIGHLIGHT_COLOR_GREEN_VALUE = 0x805AFD4F;

    private int mFromOffset;
    private int mToOffset;
    private int mType;
    private int mColor;
    private String mDisplayText;
    private boolean mIsDeleted;
    private boolean mSentToServer;

    public NotesAndMarks() {
    }

    /**
     * Only exactly 1 marks the item deleted here, so 2 gives false, while setIsDeleted(int) treats
     * any non-zero value as true. mSentToServer starts false.
     */
    public NotesAndMarks(int fromOffset, int toOffset, int type, String displayText, int color, int isDeleted) {
        this.mFromOffset = fromOffset;
        this.mToOffset = toOffset;
        this.mType = type;
        this.mColor = color;
        this.mDisplayText = displayText;
        this.mIsDeleted = isDeleted == 1;
    }

    public int getColor() {
        return mColor;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    public int getFromOffset() {
        return mFromOffset;
    }

    public int getToOffset() {
        return mToOffset;
    }

    public int getType() {
        return mType;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public boolean isSentToServer() {
        return mSentToServer;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public void setDisplayText(String displayText) {
        this.mDisplayText = displayText;
    }

    public void setFromOffset(int fromOffset) {
        this.mFromOffset = fromOffset;
    }

    /**
     * Any non-zero value counts as deleted, so -1 and 2 both give true.
     */
    public void setIsDeleted(int isDeleted) {
        this.mIsDeleted = isDeleted != 0;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.mIsDeleted = isDeleted;
    }

    public void setSentToServer(boolean isSentToServer) {
        this.mSentToServer = isSentToServer;
    }

    /**
     * Any non-zero value counts as sent.
     */
    public void setSentToServer(int isSentToServer) {
        this.mSentToServer = isSentToServer != 0;
    }

    public void setToOffset(int toOffset) {
        this.mToOffset = toOffset;
    }

    public void setType(int type) {
        this.mType = type;
    }

    /**
     * Starts from the from-offset shifted by 31, then folds in each field with the usual
     * multiply-by-31 step, letting int overflow wrap. Null text contributes 0, and each flag
     * contributes 1 or 0.
     */
    @Override
    public int hashCode() {
        int result = mFromOffset - 31;
        result = 31 * result + mToOffset;
        result = 31 * result + mType;
        result = 31 * result + mColor;
        result = 31 * result + (mDisplayText == null ? 0 : mDisplayText.hashCode());
        result = 31 * result + (mIsDeleted ? 1 : 0);
        result = 31 * result + (mSentToServer ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "NotesAndMarks{" +
                ", mFromOffset=" + mFromOffset +
                ", mToOffset=" + mToOffset +
                ", mType=" + mType +
                ", mColor=" + mColor +
                ", mDisplayText='" + mDisplayText + '\'' +
                ", mIsDeleted=" + mIsDeleted +
                ", mSentToServer=" + mSentToServer +
                '}';
    }
}
