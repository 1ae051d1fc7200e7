package binding;

import android.os.Binder;

import co.ixtara.reader.service.AudioPlayerService;

/**
 * Binder of AudioPlayerService; binding clients reach the service through it.
 */
public final class PlayerBinder extends Binder {
    public final AudioPlayerService service;

    public PlayerBinder(AudioPlayerService service) {
        this.service = service;
    }
}
