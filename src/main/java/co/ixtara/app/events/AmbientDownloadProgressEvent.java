/*
 * Immutable message holding one int progress value, fixed when it is constructed.
 */
package co.ixtara.app.events;

public class AmbientDownloadProgressEvent {

    public final int progress;

    public AmbientDownloadProgressEvent(int progress) {
        this.progress = progress;
    }
}
