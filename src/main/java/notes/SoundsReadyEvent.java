package notes;

/**
 * The ambient sound pack is loaded and its players are ready.
 */
public final class SoundsReadyEvent {
}
