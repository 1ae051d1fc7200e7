/*
 * Represents one note, bookmark, highlight or pinned view tied to a book by bookId, covering the
 * span from fromOffset to toOffset. Records are built from field values or from a JSON string
 * parsed by Gson, and toJson converts them back using Gson's default field-name mapping. The JSON
 * constructor turns server color codes 1 to 4 into local color ints through
 * getLocalHighlightColor. getColor then folds the three named highlight colors into the type
 * constants.
 */
package co.ixtara.app.database.legacy.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyNotesAndBookmarks implements Serializable {

    /**
     * Values for the type field, which getColor also reuses as its return codes.
     */
    public static final int TYPE_NOTE = 0;
    public static final int TYPE_BOOKMARK = 1;
    public static final int TYPE_HIGHLIGHT = 2;
    public static final int TYPE_VIEW_PINNED = 3;

    /**
     * getLocalHighlightColor returns these same ints for server codes 3, 4 and 2, and getColor
     * switches on them.
     */
    public static final int HIGHLIGHT_COLOR_GREEN = -2141520561;
    public static final int HIGHLIGHT_COLOR_ORANGE = -2130725275;
    public static final int HIGHLIGHT_COLOR_BLUE = -2142270467;
    private int id;
    private int bookId;
    private int fromOffset;
    private int toOffset;
    private int type;
    private String noteText;
    private int color;
    private int serverId;
    private int isDeleted;

    public LegacyNotesAndBookmarks() {
    }

    /**
     * Leaves id and serverId at 0, and stores color exactly as passed, with no server-code
     * mapping.
     */
    public LegacyNotesAndBookmarks(int bookId, int fromOffset, int toOffset, int type, String noteText, int color, int isDeleted) {
        this.bookId = bookId;
        this.fromOffset = fromOffset;
        this.toOffset = toOffset;
        this.type = type;
        this.color = color;
        this.noteText = noteText;
        this.isDeleted = isDeleted;
    }

    /**
     * Gson fills a temporary instance by matching JSON keys to field names, and then only some
     * fields are copied. id and isDeleted are not copied, so both stay 0 whatever the JSON holds.
     * A JSON literal null makes fromJson return null, and the first getter call then throws
     * NullPointerException.
     */
    public LegacyNotesAndBookmarks(String json) {
        Gson gson = new GsonBuilder().create();
        LegacyNotesAndBookmarks notesAndBookmarks = gson.fromJson(json, LegacyNotesAndBookmarks.class);
        this.bookId = notesAndBookmarks.getBookId();
        this.serverId = notesAndBookmarks.getServerId();
        this.fromOffset = notesAndBookmarks.getFromOffset();
        this.toOffset = notesAndBookmarks.getToOffset();
        this.type = notesAndBookmarks.getType();
        // The raw JSON color is kept as stored, and server codes 1 to 4 are mapped through
        // getLocalHighlightColor.
        int jsonColor = notesAndBookmarks.color;
        // For example, code 2 becomes the HIGHLIGHT_COLOR_BLUE value. A local value such as
        // -2141520561, as written by toJson, lies outside 1 to 4 and passes through unchanged, so
        // a toJson round trip keeps the color.
        this.color = (jsonColor >= 1 && jsonColor <= 4) ? getLocalHighlightColor(jsonColor) : jsonColor;
        this.noteText = notesAndBookmarks.getNoteText();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getFromOffset() {
        return fromOffset;
    }

    public void setFromOffset(int fromOffset) {
        this.fromOffset = fromOffset;
    }

    public int getToOffset() {
        return toOffset;
    }

    public void setToOffset(int toOffset) {
        this.toOffset = toOffset;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    @Override
    public String toString() {
        return "id : " + getId() +
                " book id : " + getBookId() +
                " from offset : " + getFromOffset() +
                " to offset : " + getToOffset() +
                " type : " + getType() +
                " display text : " + getNoteText() +
                " Server Id : " + getServerId() +
                " Is Deleted : " + getIsDeleted() +
                " color : " + getColor();
    }

    /**
     * Returns a type constant, not the stored color. BLUE, ORANGE and GREEN map to 0, 1 and 3, and
     * every other value maps to TYPE_HIGHLIGHT (2). toString sees this result, while toJson
     * writes the raw field.
     */
    public int getColor() {
        int color;
        // Server codes 2, 3 and 4 from the JSON constructor land on BLUE, GREEN and ORANGE and
        // read back as 0, 3 and 1. Code 1 maps to an int that matches no case, so it reads back as
        // 2.
        switch (this.color) {
            case HIGHLIGHT_COLOR_BLUE:
                color = TYPE_NOTE;
                break;
            case HIGHLIGHT_COLOR_ORANGE:
                color = TYPE_BOOKMARK;
                break;
            case HIGHLIGHT_COLOR_GREEN:
                color = TYPE_VIEW_PINNED;
                break;
            default:
                color = TYPE_HIGHLIGHT;
                break;
        }
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    /**
     * Gson writes every instance field by name, including id, isDeleted and the raw color. Static
     * constants are skipped, and a null noteText is left out. If JSONObject cannot parse the Gson
     * output, the exception is printed and null is returned instead of being thrown.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            Gson gson = new GsonBuilder().create();
            String bookmarkString = gson.toJson(this);
            jsonObject = new JSONObject(bookmarkString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Maps a server code to a local color int: 2, 3 and 4 give the values of HIGHLIGHT_COLOR_BLUE,
     * GREEN and ORANGE, and 1 gives an int that none of the named constants holds. Any other code
     * gives 0, which the JSON constructor never reaches because it calls this only for 1 to 4.
     */
    public static int getLocalHighlightColor(int serverColor) {
        int color;
        switch (serverColor) {
            case 1: {
                color = -2130841520;
                break;
            }
            case 2: {
                color = -2142270467;
                break;
            }
            case 3: {
                color = -2141520561;
                break;
            }
            case 4: {
                color = -2130725275;
                break;
            }
            default: {
                color = 0;
            }
        }
        return color;
    }
}
