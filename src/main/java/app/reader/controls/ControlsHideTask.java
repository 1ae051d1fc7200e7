/*
 * Runnable that, when run, asks the controller passed at construction to hide the controls; it
 * keeps no other state.
 */
package app.reader.controls;

/**
 * The controller's delayed auto-hide of the controls.
 */
public final class ControlsHideTask implements Runnable {
    public final ReaderControlsController controller;

    public ControlsHideTask(ReaderControlsController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.hideControls();
    }
}
