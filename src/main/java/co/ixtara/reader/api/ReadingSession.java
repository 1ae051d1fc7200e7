/*
 * Holds one session as plain fields filled through setters; toJson then builds the object sent to
 * the server, with the covered ranges as two JSON arrays. The int[] setters convert to JSONArray,
 * so callers can pass either form. Both arrays start empty, so a session with no ranges still
 * serializes them as [] rather than null.
 */
package co.ixtara.reader.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stretch of reading or listening in a book, kept in reader.db until the app takes it. Times
 * are seconds since the epoch. coveredOffset and coveredLength are parallel arrays of the text
 * ranges read; md5 is the checksum set when the session is opened.
 */
public class ReadingSession {
    private int bookId;
    private int pagesRead;
    private int startOffset;
    private int endOffset;
    /**
     * Index i here pairs with index i of coveredLength; each array is replaced by its own setter,
     * so callers must set both from matching data.
     */
    private JSONArray coveredOffset = new JSONArray();
    private JSONArray coveredLength = new JSONArray();
    /**
     * Held as int seconds; setEndTimeMillis converts from milliseconds.
     */
    private int startTime;
    private int endTime;
    private int adImpressions;
    private String uuid;
    private String md5;

    public ReadingSession() {
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getPagesRead() {
        return pagesRead;
    }

    public void setPagesRead(int pagesRead) {
        this.pagesRead = pagesRead;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public JSONArray getCoveredOffset() {
        return coveredOffset;
    }

    public void setCoveredOffset(JSONArray coveredOffset) {
        // Stores the caller's array itself, so later changes to that array show up in toJson.
        this.coveredOffset = coveredOffset;
    }

    public void setCoveredOffsetArray(int[] offsets) {
        // Builds a fresh array from the values, so later changes to the int[] do not reach this
        // session.
        this.coveredOffset = toJsonArray(offsets);
    }

    public JSONArray getCoveredLength() {
        return coveredLength;
    }

    public void setCoveredLength(JSONArray coveredLength) {
        this.coveredLength = coveredLength;
    }

    public void setCoveredLengthArray(int[] lengths) {
        this.coveredLength = toJsonArray(lengths);
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setEndTimeMillis(long millis) {
        // Example: 12345 ms becomes 12 s; integer division drops the remainder before the value is
        // narrowed to int.
        this.endTime = (int) (millis / 1000L);
    }

    public int getAdImpressions() {
        return adImpressions;
    }

    public void setAdImpressions(int adImpressions) {
        this.adImpressions = adImpressions;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * The form sent to the server, one object per session.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("bookId", bookId);
            json.put("pagesRead", pagesRead);
            json.put("startOffset", startOffset);
            json.put("endOffset", endOffset);
            json.put("coveredOffset", coveredOffset);
            json.put("coveredLength", coveredLength);
            json.put("startTime", startTime);
            json.put("endTime", endTime);
            json.put("adImpressions", adImpressions);
            // uuid and md5 are null until set, and JSONObject.put with a null value removes the
            // key, so an unset one is left out of the output.
            json.put("uuid", uuid);
            json.put("md5", md5);
        } catch (JSONException ignored) {
            // put only throws for non-finite numbers, and every value here is an int or a string.
        }
        return json;
    }

    private static JSONArray toJsonArray(int[] values) {
        JSONArray array = new JSONArray();
        // A null input gives an empty array rather than null.
        if (values != null) {
            for (int value : values) {
                array.put(value);
            }
        }
        return array;
    }
}
