package reading;

import android.content.Context;

import co.ixtara.reader.api.ReadingSession;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import sessions.SessionDatabase;

/**
 * Keeps the reading session in progress. The reader adds the pages read to coveredLengths and
 * wordCounts (keyed by page start offset) and updates the session; finishing a session stores it
 * in reader.db, from where it is handed to the app.
 */
public final class ReadingStatsTracker {

    private static ReadingStatsTracker instance;

    public final Context context;
    public ReadingSession session;
    public int wordsPerMinute = 200;
    public int wordsPerPage = 250;
    public final Map<Integer, Integer> coveredLengths = new HashMap<>();
    public final Map<Integer, Integer> wordCounts = new HashMap<>();
    /**
     * Seconds listened in the session, for audio sessions.
     */
    public int elapsed;
    /**
     * 0 while reading text, 1 while listening.
     */
    public int mode;

    private ReadingStatsTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ReadingStatsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ReadingStatsTracker(context);
        }
        return instance;
    }

    /**
     * Drops the session in progress and what it covered, without storing it.
     */
    public void reset() {
        session = null;
        coveredLengths.clear();
        wordCounts.clear();
        elapsed = 0;
        mode = 0;
    }

    /**
     * A new session for book bookId starting now at startOffset, with pagesRead counted so far.
     * The checksum covers the session's identity: uuid, book and start time.
     */
    public ReadingSession createSession(int bookId, int pagesRead, int startOffset) {
        ReadingSession newSession = new ReadingSession();
        int now = (int) (System.currentTimeMillis() / 1000L);
        newSession.setBookId(bookId);
        newSession.setPagesRead(pagesRead);
        newSession.setStartOffset(startOffset);
        newSession.setEndOffset(startOffset);
        newSession.setStartTime(now);
        newSession.setEndTime(now);
        newSession.setUuid(UUID.randomUUID().toString());
        newSession.setMd5(md5(newSession.getUuid() + ":" + bookId + ":" + now));
        return newSession;
    }

    /**
     * Stores the session in progress if any time was spent in it, and ends it. A reading session
     * keeps the end time the reader gave it; an audio session ends now.
     */
    public void finishSession() {
        ReadingSession current = session;
        session = null;
        if (current == null) {
            return;
        }
        if (mode == 1) {
            current.setEndTimeMillis(System.currentTimeMillis());
        }
        if (current.getEndTime() > current.getStartTime()) {
            SessionDatabase.getInstance(context).saveSession(current);
        }
        coveredLengths.clear();
        wordCounts.clear();
        elapsed = 0;
    }

    /**
     * Ends the session when the reader or the mini player closes.
     */
    public void stop() {
        finishSession();
        reset();
    }

    /**
     * The covered pages merged into ranges: [0] the start offsets, [1] the lengths, in offset
     * order. Pages that touch or overlap form one range.
     */
    public int[][] getCoveredRanges() {
        TreeMap<Integer, Integer> sorted = new TreeMap<>(coveredLengths);
        List<int[]> ranges = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : sorted.entrySet()) {
            int start = entry.getKey();
            int end = start + entry.getValue();
            if (!ranges.isEmpty()) {
                int[] last = ranges.get(ranges.size() - 1);
                if (start <= last[1]) {
                    last[1] = Math.max(last[1], end);
                    continue;
                }
            }
            ranges.add(new int[]{start, end});
        }
        int[][] result = new int[2][ranges.size()];
        for (int i = 0; i < ranges.size(); i++) {
            result[0][i] = ranges.get(i)[0];
            result[1][i] = ranges.get(i)[1] - ranges.get(i)[0];
        }
        return result;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
