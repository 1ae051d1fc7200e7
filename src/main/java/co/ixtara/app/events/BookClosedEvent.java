/*
 * Field-less marker type, whose presence alone is the whole message.
 */
package co.ixtara.app.events;

public class BookClosedEvent {
}
