/*
 * Loops one audio URI without a gap by keeping two MediaPlayers for it: the playing one and a
 * queued copy chained with setNextMediaPlayer. TrackCompletionListener promotes the queued copy
 * and replaces it each time a pass ends. Volume is stored as linear left and right values and
 * applied to both players through a log curve.
 */
package app.ambient;

import android.media.MediaPlayer;
import android.net.Uri;

import sound.PreparedListener;
import co.ixtara.reader.service.AmbientSoundService;

public final class AmbientPlayer {

    public MediaPlayer currentPlayer;
    public MediaPlayer nextPlayer;
    public final AmbientSoundService service;
    public final Uri uri;
    /**
     * One listener instance is attached to every player this object creates, so the callback's
     * argument tells which player finished.
     */
    public final TrackCompletionListener completionListener;

    /**
     * Clamped linear values in 0..1 as last given to setVolumes; the players receive the curved
     * values instead.
     */
    public float volumeLeft;
    public float volumeRight;
    /**
     * False until setVolumes is first called; after that, prepareNext reapplies the curve to each
     * newly created player.
     */
    private boolean volumeSet;

    public AmbientPlayer(AmbientSoundService ambientService, Uri uri, PreparedListener preparedListener) {
        volumeLeft = 0f;
        volumeRight = 0f;
        currentPlayer = null;
        nextPlayer = null;
        completionListener = new TrackCompletionListener(this);

        service = ambientService;
        this.uri = uri;

        currentPlayer = MediaPlayer.create(ambientService, uri);
        // Starts silent at 0,0 until setVolumes is called.
        currentPlayer.setVolume(volumeLeft, volumeRight);
        currentPlayer.setOnPreparedListener(preparedListener);
        prepareNext();
    }

    public final void prepareNext() {
        nextPlayer = MediaPlayer.create(service, uri);
        nextPlayer.setVolume(volumeLeft, volumeRight);
        if (volumeSet) {
            setVolumes(volumeLeft, volumeRight);
        }
        // Linking has to wait until nextPlayer exists; the framework starts it as soon as
        // currentPlayer finishes.
        currentPlayer.setNextMediaPlayer(nextPlayer);
        currentPlayer.setOnCompletionListener(completionListener);
        nextPlayer.setOnCompletionListener(completionListener);
    }

    public final boolean isPlaying() {
        try {
            return currentPlayer.isPlaying();
        } catch (Exception ignored) {
            return false;
        }
    }

    public final void setVolumes(float left, float right) {
        volumeLeft = left;
        if (left > 1f) {
            volumeLeft = 1f;
        } else if (left < 0f) {
            volumeLeft = 0f;
        }

        volumeRight = right;
        if (right > 1f) {
            volumeRight = 1f;
        } else if (right < 0f) {
            volumeRight = 0f;
        }
        volumeSet = true;
        // Logarithmic volume curve with a floor of 0.2 for low values
        if (currentPlayer != null) {
            // Example: 0.5 maps to log10(5) ≈ 0.70, 1.0 maps to 1.0, and anything below 0.15 is
            // raised to 0.2.
            currentPlayer.setVolume(
                    volumeLeft < 0.15f ? 0.2f : (float) Math.log10(volumeLeft * 10),
                    volumeRight < 0.15f ? 0.2f : (float) Math.log10(volumeRight * 10)
            );
        }

        if (nextPlayer != null) {
            nextPlayer.setVolume(
                    volumeLeft < 0.15f ? 0.2f : (float) Math.log10(volumeLeft * 10),
                    volumeRight < 0.15f ? 0.2f : (float) Math.log10(volumeRight * 10)
            );
        }
    }
}
