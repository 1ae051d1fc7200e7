/*
 * Shared completion callback for both of an AmbientPlayer's players: starts the queued player,
 * makes it current, queues a new one, then releases the finished one.
 */
package app.ambient;

import android.media.MediaPlayer;

public final class TrackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final AmbientPlayer owner;

    public TrackCompletionListener(AmbientPlayer ambientPlayer) {
        this.owner = ambientPlayer;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        owner.nextPlayer.start();
        owner.currentPlayer = owner.nextPlayer;
        owner.prepareNext();
        player.release();
    }
}
