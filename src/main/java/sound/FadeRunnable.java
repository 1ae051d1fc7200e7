package sound;

import co.ixtara.reader.service.AmbientSoundService;

/**
 * Ends the ambient sounds once the reader has been away for the service's fade delay. Posted by
 * AmbientSoundService.scheduleFade and withdrawn by cancelFade when the reader comes back.
 */
public final class FadeRunnable implements Runnable {
    public final AmbientSoundService service;

    public FadeRunnable(AmbientSoundService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.releasePlayers();
    }
}
