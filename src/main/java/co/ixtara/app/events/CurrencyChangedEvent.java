/*
 * Empty marker class, where the type itself carries the information.
 */
package co.ixtara.app.events;

public class CurrencyChangedEvent {
}
