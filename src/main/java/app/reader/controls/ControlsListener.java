package app.reader.controls;

/**
 * A reader fragment that reacts when ReaderControlsController shows or hides the reader controls.
 */
public interface ControlsListener {

    void onControlsVisibilityChanged(boolean visible);

    /**
     * Registers this fragment as the listener of its controller, which the host has set.
     */
    void attachToController();
}
