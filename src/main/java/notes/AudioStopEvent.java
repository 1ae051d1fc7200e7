package notes;

/**
 * Audio playback must stop and the player be closed.
 */
public final class AudioStopEvent {
}
