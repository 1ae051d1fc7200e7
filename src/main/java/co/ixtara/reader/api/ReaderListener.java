/*
 * Callbacks the host app implements to hear about reader events, such as position changes,
 * closing, sample end, sharing and note sync. It extends Parcelable so ReaderBuilder can pass it
 * in an intent.
 */
package co.ixtara.reader.api;

import android.os.Parcelable;

import java.util.List;

public interface ReaderListener extends Parcelable {
    public void onBookDetailsCLicked();

    public void onDownloadBook();
    public void onPositionChanged(int position);
    public void onReaderClosed(int position);
    public void onSampleEnded();
    public void onSaveBookClicked(int itemType);

    public void onShareBook(String content);

    public void onSyncNotesAndMarks(List<NotesAndMarks> notesAndMarks);

    public void onUpdateLastOpened(long time);

    public void onStyleChanged(ReaderStyle style);

}
