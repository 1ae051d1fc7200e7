/*
 * Field-less marker whose meaning comes entirely from its class type.
 */
package co.ixtara.app.events;

public class ShowDownloadProgressEvent {
}
