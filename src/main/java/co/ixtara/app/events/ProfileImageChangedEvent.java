/*
 * Stateless signal class that has no fields or methods at all.
 */
package co.ixtara.app.events;

public class ProfileImageChangedEvent {
}
