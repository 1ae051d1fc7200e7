package notes;

/**
 * A new book or chapter was loaded into the audio player.
 */
public final class PlaybackChangedEvent {
}
