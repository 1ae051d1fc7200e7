package co.ixtara.reader.service;

import android.os.AsyncTask;

import app.ambient.AmbientPlayer;
import app.ambient.SoundPack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import notes.SoundsReadyEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * AsyncTask that attempts to load or extract a cached ambient sound pack.
 * If the pack directory exists and is valid it is returned as true.
 * If not, it tries to extract a .yqta archive from the app files dir.
 */
public final class AmbientCacheLoadTask extends AsyncTask<Void, Void, Boolean> {
    public final AmbientSoundService service;
    public final File file;

    public AmbientCacheLoadTask(final AmbientSoundService refService, final File file) {
        this.service = refService;
        this.file = file;
    }

    /**
     * Checks the cache directory for a valid pack, or extracts one from the yqta archive.
     */
    @Override
    public final Boolean doInBackground(final Void... params) {
        boolean loaded;
        try {
            // Check if the directory already contains a valid pack
            if (SoundPack.isValid(this.file)) {
                return Boolean.TRUE;
            }
            // No valid pack: extract it from the yqta archive
            File yqtaFile = new File(this.service.getFilesDir(), "ambient.yqta");
            if (!yqtaFile.exists()) {
                return Boolean.FALSE;
            }
            // Extract and check again
            FileInputStream fis = new FileInputStream(yqtaFile);
            try {
                // Extracts the archive into the pack directory, then validates again. An archive
                // that yields no valid pack gives false.
                SoundPack.extractZip(this.file, fis);
            } finally {
                fis.close();
            }
            if (!SoundPack.isValid(this.file)) {
                return Boolean.FALSE;
            }
            loaded = true;
        } catch (final Exception ex) {
            // Any failure means the pack could not be loaded
            loaded = false;
        }
        return Boolean.valueOf(loaded);
    }

    /**
     * Initializes the sound pack and players on the service if loading succeeded.
     */
    @Override
    public final void onPostExecute(final Boolean result) {
        // The pack is built on the main thread, and only when loading reported true and the
        // directory exists.
        if (result != null && result.booleanValue() && this.file.exists() && this.file.isDirectory()) {
            try {
                this.service.soundPack = new SoundPack(this.file);
            } catch (final IOException | JSONException ex) {
                // A pack that fails to parse leaves the service without one, and no event is
                // posted.
                return;
            }
            // One empty player slot per track, so index lookups in the service line up with
            // tracks.
            this.service.players = new AmbientPlayer[this.service.soundPack.tracks.length];
            // Listeners hear the pack is ready only after both soundPack and players are set.
            EventBus.getDefault().post(new SoundsReadyEvent());
        }
    }
}
