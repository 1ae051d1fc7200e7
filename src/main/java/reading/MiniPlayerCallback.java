package reading;

/**
 * What the mini player asks of its owner: reopen the reader, or close with the last position.
 */
public interface MiniPlayerCallback {
    void onClick();

    void onClose(int position);
}
