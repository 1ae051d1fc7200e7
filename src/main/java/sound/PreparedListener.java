package sound;

import android.media.MediaPlayer;

/**
 * Starts an ambient track as soon as its player is prepared.
 */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }
}
