/*
 * Has no data, so receivers act on the type alone.
 */
package co.ixtara.app.events;

public class ShowDownloadButtonEvent {
}
