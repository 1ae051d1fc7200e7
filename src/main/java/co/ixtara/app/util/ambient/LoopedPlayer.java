/*
 * Plays one audio Uri in an endless gapless loop by keeping two MediaPlayer instances over it,
 * with the current one chained to a ready next one through setNextMediaPlayer. When either player
 * finishes, the shared completion listener promotes the next player, builds a fresh one behind it
 * and releases the finished one. Volume is clamped to 0..1 and mapped through a logarithmic curve
 * before it reaches the players.
 */
package co.ixtara.app.util.ambient;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class LoopedPlayer {


    private static final String TAG = "LoopedPlayer";

    /**
     * Both start at zero, so the players are silent until setVolume is called; these fields keep
     * the clamped linear values, not the scaled ones.
     */
    private float mVolLeft = 0.0f, mVolRight = 0.0f;
    private boolean mVolumeSet = false;
    private Uri mUri;
    private Context mContext = null;
    private MediaPlayer mCurrentPlayer = null;
    private MediaPlayer mNextPlayer = null;
    /**
     * The same listener is set on both players. After it runs, mCurrentPlayer is the one now
     * playing and mNextPlayer is a new player chained behind it, so the loop always has a
     * successor ready.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mNextPlayer.start();
            mCurrentPlayer = mNextPlayer;
            createNextMediaPlayer();
            mediaPlayer.release();
        }
    };

    private LoopedPlayer(Context context, Uri uri, MediaPlayer.OnPreparedListener listener) {
        mContext = context;
        mUri = uri;
        mCurrentPlayer = MediaPlayer.create(context, uri);
        mCurrentPlayer.setVolume(mVolLeft, mVolRight);
        mCurrentPlayer.setOnPreparedListener(listener);
        createNextMediaPlayer();
    }

    public static LoopedPlayer create(Context context, Uri uri, MediaPlayer.OnPreparedListener listener) {
        return new LoopedPlayer(context, uri, listener);
    }

    /**
     * mCurrentPlayer must already be set, because the new player is chained onto it and the
     * listener is registered again on both.
     */
    private void createNextMediaPlayer() {
        mNextPlayer = MediaPlayer.create(mContext, mUri);
        // Until setVolume has run, the raw stored values (zero) are used unscaled; after that, the
        // same log curve as setVolume applies.
        mNextPlayer.setVolume(mVolumeSet ? scaleVolume(mVolLeft) : mVolLeft,
                mVolumeSet ? scaleVolume(mVolRight) : mVolRight);
        mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
        mCurrentPlayer.setOnCompletionListener(onCompletionListener);
        mNextPlayer.setOnCompletionListener(onCompletionListener);
    }

    public void setVolume(float left, float right) {
        mVolLeft = left;
        if (mVolLeft > 1) mVolLeft = 1;
        else if (mVolLeft < 0) {
            mVolLeft = 0;
        }
        mVolRight = right;
        if (mVolRight > 1) mVolRight = 1;
        else if (mVolRight < 0) {
            mVolRight = 0;
        }
        mVolumeSet = true;
        if(mCurrentPlayer!=null) {
            mCurrentPlayer.setVolume(scaleVolume(mVolLeft), scaleVolume(mVolRight));
        }
        if(mNextPlayer!=null) {
            mNextPlayer.setVolume(scaleVolume(mVolLeft), scaleVolume(mVolRight));
        }
    }

    /**
     * Any exception from the current player is reported as not playing.
     */
    public boolean isPlaying() {
        try {
            if (mCurrentPlayer.isPlaying()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public int getCurrentPosition() {
        return mCurrentPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mCurrentPlayer.getDuration();
    }

    public void pause() {
        mCurrentPlayer.pause();
    }

    public void start() {
        mCurrentPlayer.start();
    }

    /**
     * Releases both players; every later call goes to the released instances.
     */
    public void release() {
        mCurrentPlayer.release();
        mNextPlayer.release();
    }

    public float getVolumeLeft() {
        return mVolLeft;
    }

    /**
     * For example, 1.0 gives log10(10) = 1, 0.5 gives about 0.70, and anything under 0.15 is fixed
     * at 0.2; the getters still return the unscaled values.
     */
    private float scaleVolume(float volume) {
        // produces logarithmic scale and doesn't let the result get too low
        return volume < 0.15f ? 0.2f : (float) Math.log10(volume * 10);
    }

    public float getVolumeRight() {
        return mVolRight;
    }
}
