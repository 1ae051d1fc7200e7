/*
 * Marker class without state, meaningful only through its type.
 */
package co.ixtara.app.events;

public class BuyBookEvent {
}
