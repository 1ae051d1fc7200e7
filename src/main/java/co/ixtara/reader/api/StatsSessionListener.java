package co.ixtara.reader.api;

import android.os.Parcelable;

/**
 * Receives the reading sessions the reader records. Parcelable, like ReaderListener, because the
 * builder puts it into the reader intent.
 */
public interface StatsSessionListener extends Parcelable {
    void onReadingSessionEnd(ReadingSession session);
}
