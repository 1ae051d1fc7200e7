/*
 * Immutable holder for a DownloadRequest, storing the given reference directly rather than a copy.
 */
package co.ixtara.app.events;

import co.ixtara.app.services.DownloadRequest;

public class DownloadCompletedEvent {

    public final DownloadRequest downloadRequest;

    public DownloadCompletedEvent(DownloadRequest downloadRequest) {
        this.downloadRequest = downloadRequest;
    }
}
