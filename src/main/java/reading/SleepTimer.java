package reading;

import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.service.AudioPlayerService;

/**
 * The audio sleep timer as the player screen sees it. The timer itself runs in AudioPlayerService;
 * reload asks the service to report its state again, so the screen shows the current timer.
 */
public final class SleepTimer {

    private static SleepTimer instance;

    public static SleepTimer getInstance() {
        if (instance == null) {
            instance = new SleepTimer();
        }
        return instance;
    }

    public void reload() {
        AudioPlayerService service = ReaderManager.getInstance().getAudioSyncService();
        if (service != null) {
            service.reportPlayback();
        }
    }
}
