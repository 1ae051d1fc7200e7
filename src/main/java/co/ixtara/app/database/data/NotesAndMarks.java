/*
 * Holds one note, bookmark, highlight or pinned-view entry of a book. Each entry has a book id, a
 * from/to offset range and a type code, plus a color, display text and two flags for deletion and
 * server upload. It can be filled field by field, built from raw column values, or converted from
 * a legacy record, which carries over its range, type, color and text. It is Serializable so it
 * can be passed whole, and equalsIgnoreServer compares two entries while leaving the upload flag
 * out.
 */
package co.ixtara.app.database.data;

import co.ixtara.app.database.legacy.data.LegacyNotesAndBookmarks;

import java.io.Serializable;

/**
 * Represent a "Note" or "Mark" for the database.
 *
 */
public class NotesAndMarks implements Serializable {

    /**
     * Type codes kept in mType. Nothing limits mType to these four values, and the legacy
     * constructor copies the legacy type number as it is.
     */
    public final static int TYPE_NOTE = 0;
    public final static int TYPE_BOOKMARK = 1;
    public final static int TYPE_HIGHLIGHT = 2;
    public final static int TYPE_VIEW_PINNED = 3;
    private int mBookId;
    private int mFromOffset;
    private int mToOffset;
    private int mType;
    private int mColor;
    private String mDisplayText;
    private boolean mIsDeleted;
    /**
     * Set only through the setters; both constructors leave it false.
     */
    private boolean mSentToServer;

    public NotesAndMarks() {
    }

    public NotesAndMarks(int BookId, int FromOffset, int ToOffset,
                         int Type, String DisplayText, int color, int isDeleted) {
        this.mBookId = BookId;
        this.mFromOffset = FromOffset;
        this.mToOffset = ToOffset;
        this.mType = Type;
        this.mColor = color;
        this.mDisplayText = DisplayText;
        // Only exactly 1 marks the entry deleted here, while setIsDeleted(int) treats any nonzero
        // value as deleted. So 2 gives false here but true through the setter.
        this.mIsDeleted = isDeleted == 1 ? true : false;
    }

    public NotesAndMarks(int bookId, LegacyNotesAndBookmarks notesAndBookmarks) {
        this.mBookId = bookId;
        this.mFromOffset = notesAndBookmarks.getFromOffset();
        this.mToOffset = notesAndBookmarks.getToOffset();
        this.mType = notesAndBookmarks.getType();
        this.mColor = notesAndBookmarks.getColor();
        this.mDisplayText = notesAndBookmarks.getNoteText();
        // Converted entries start as not deleted and not sent. The legacy record's own id, server
        // id and deleted flag are not carried over.
        this.mIsDeleted = false;
    }

    public int getBookId() {
        return mBookId;
    }

    public void setBookId(int bookId) {
        this.mBookId = bookId;
    }

    public int getFromOffset() {
        return mFromOffset;
    }

    public void setFromOffset(int fromOffset) {
        this.mFromOffset = fromOffset;
    }

    public int getToOffset() {
        return mToOffset;
    }

    public void setToOffset(int toOffset) {
        this.mToOffset = toOffset;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    public void setDisplayText(String displayText) {
        this.mDisplayText = displayText;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public void setIsDeleted(int isDeleted) {
        // Any nonzero value, negatives included, counts as deleted, matching an INTEGER column
        // where 0 means kept.
        this.mIsDeleted = isDeleted != 0;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.mIsDeleted = isDeleted;
    }

    public boolean isDeleted() {
        return this.mIsDeleted;
    }

    public boolean isSentToServer() {
        return mSentToServer;
    }

    public void setSentToServer(boolean sentToServer) {
        this.mSentToServer = sentToServer;
    }

    public void setSentToServer(int sentToServer) {
        this.mSentToServer = sentToServer != 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NotesAndMarks{");
        sb.append("mBookId=").append(mBookId);
        sb.append(", mFromOffset=").append(mFromOffset);
        sb.append(", mToOffset=").append(mToOffset);
        sb.append(", mType=").append(mType);
        sb.append(", mColor=").append(mColor);
        sb.append(", mDisplayText='").append(mDisplayText).append('\'');
        sb.append(", mIsDeleted=").append(mIsDeleted);
        sb.append(", mSentToServer=").append(mSentToServer);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Compares every field except mSentToServer, so a local entry and its uploaded copy compare
     * equal. Display text counts as equal when both sides are null.
     */
    public boolean equalsIgnoreServer(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotesAndMarks that = (NotesAndMarks) o;

        if (mBookId != that.mBookId) return false;
        if (mFromOffset != that.mFromOffset) return false;
        if (mToOffset != that.mToOffset) return false;
        if (mType != that.mType) return false;
        if (mColor != that.mColor) return false;
        if (mIsDeleted != that.mIsDeleted) return false;
        return mDisplayText != null ? mDisplayText.equals(that.mDisplayText) : that.mDisplayText == null;
    }

    @Override
    public int hashCode() {
        // Mixes in every field, mSentToServer included, by repeated multiply-by-31 in int
        // arithmetic, so large values wrap silently. A null display text adds 0 and a true flag
        // adds 1.
        int result = mBookId;
        result = 31 * result + mFromOffset;
        result = 31 * result + mToOffset;
        result = 31 * result + mType;
        result = 31 * result + mColor;
        result = 31 * result + (mDisplayText != null ? mDisplayText.hashCode() : 0);
        result = 31 * result + (mIsDeleted ? 1 : 0);
        result = 31 * result + (mSentToServer ? 1 : 0);
        return result;
    }
}
