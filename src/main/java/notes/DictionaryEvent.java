package notes;

/**
 * A dictionary download attempt ended.
 */
public final class DictionaryEvent {
}
