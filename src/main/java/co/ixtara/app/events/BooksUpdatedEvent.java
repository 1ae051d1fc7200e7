/*
 * Empty signal class that carries no data and has no behavior.
 */
package co.ixtara.app.events;

public class BooksUpdatedEvent {
}
