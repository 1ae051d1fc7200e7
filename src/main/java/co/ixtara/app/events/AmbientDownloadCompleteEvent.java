/*
 * Immutable message holding one boolean result, fixed when it is constructed.
 */
package co.ixtara.app.events;

public class AmbientDownloadCompleteEvent {

    public final boolean result;

    public AmbientDownloadCompleteEvent(boolean result) {
        this.result = result;
    }
}
