/*
 * Marker class with no fields, where the type alone carries the meaning.
 */
package co.ixtara.app.events;

public class AmbientLoadedEvent {
}
