package notes;

/**
 * Audio playback reached its end.
 */
public final class AudioFinishedEvent {
}
