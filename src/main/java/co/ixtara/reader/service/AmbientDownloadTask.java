/*
 * Downloads the ambient sound pack archive into the given file on a background thread. On the UI
 * thread it then reports the outcome with a DownloadStateEvent and, on success, starts loading the
 * pack.
 */
package co.ixtara.reader.service;

import android.os.AsyncTask;

import java.io.File;

import notes.DownloadStateEvent;

import org.greenrobot.eventbus.EventBus;

public final class AmbientDownloadTask extends AsyncTask<Void, Void, Boolean> {

    public final AmbientSoundService service;
    public final File file;

    public AmbientDownloadTask(final AmbientSoundService refService, final File file) {
        this.service = refService;
        this.file = file;
    }

    @Override
    public final Boolean doInBackground(final Void... params) {
        return AmbientSoundService.downloadPack(this.file);
    }

    @Override
    public final void onPostExecute(final Boolean result) {
        EventBus.getDefault().post(new DownloadStateEvent(result));
        if (!result) {
            this.service.downloading = false;
        } else {
            // loadSoundPack only starts another async task, so downloading is cleared before the
            // pack is actually ready.
            this.service.loadSoundPack();
            this.service.downloading = false;
        }
    }
}
