package co.ixtara.reader.service;

import androidx.media3.common.Player;

/**
 * Listener for player playback state changes -- delegates to the service.
 */
public final class PlaybackStateListener implements Player.Listener {
    /**
     * Every playback state change is passed on to AudioPlayerService.onPlayerState along with this
     * service.
     */
    public final AudioPlayerService service;

    public PlaybackStateListener(AudioPlayerService service) {
        this.service = service;
    }

    /**
     * Called when the player transitions between IDLE, BUFFERING, READY, or ENDED.
     * Delegates to the service's state handler.
     */
    @Override
    public final void onPlaybackStateChanged(int playbackState) {
      // Call the base Player.Listener implementation for standard handling
      Player.Listener.super.onPlaybackStateChanged(playbackState);
      // Pass the state to the service
      AudioPlayerService.onPlayerState(service, playbackState);
    }

}
