package co.ixtara.reader.service;

import android.os.Handler;

import java.util.TimerTask;

/**
 * Timer task that runs the service's preview limit check on the handler's thread.
 */
public final class PlaybackTickTask extends TimerTask {
    public final AudioPlayerService service;
    public final Handler handler;

    public PlaybackTickTask(AudioPlayerService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // Posted to the handler so the limit check runs on its thread, not the timer's.
        this.handler.post(() -> {
            // The limit is not checked while player is null.
            if (service.player == null) return;
            AudioPlayerService.checkPreviewLimit(service);
        });
    }
}
