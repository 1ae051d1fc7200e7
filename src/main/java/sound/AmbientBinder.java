package sound;

import android.os.Binder;

import co.ixtara.reader.service.AmbientSoundService;

/**
 * Binder of AmbientSoundService; binding clients reach the service through it.
 */
public final class AmbientBinder extends Binder {
    public final AmbientSoundService service;

    public AmbientBinder(AmbientSoundService service) {
        this.service = service;
    }
}
