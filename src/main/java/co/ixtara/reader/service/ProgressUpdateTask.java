package co.ixtara.reader.service;

import android.os.Handler;

import app.media.AudioFileUtils;

import java.util.TimerTask;

/**
 * Timer task that posts position updates and reports playback progress
 * on the handler's thread while the player is active.
 */
public final class ProgressUpdateTask extends TimerTask {
    public final AudioPlayerService service;
    public final Handler handler;

    public ProgressUpdateTask(AudioPlayerService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // run is called on the timer thread, so the work is posted to the handler's thread.
        this.handler.post(() -> {
            // A tick that arrives after the player is cleared does nothing.
            if (service.player == null) return;
            // Send a position update unless the book file is excluded
            if (!AudioFileUtils.isNonMp3File(service.bookPath)) {
                service.postPositionUpdate();
            }
            // Report playback progress
            service.reportPlayback();
        });
    }
}
