package reading;

/**
 * Holds the mini player currently attached to an activity, if any.
 */
public final class MiniPlayerHolder {

    private static MiniPlayerHolder instance;

    public MiniPlayerView miniPlayer;

    public static MiniPlayerHolder getInstance() {
        if (instance == null) {
            instance = new MiniPlayerHolder();
        }
        return instance;
    }

    /**
     * Brings the mini player's play/pause icon in line with the audio service.
     */
    public void refresh() {
        if (miniPlayer != null) {
            miniPlayer.showPlaying();
        }
    }
}
