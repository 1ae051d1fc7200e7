/*
 * Empty class used only as a signal, carrying no data of its own.
 */
package co.ixtara.app.events;

public class BalanceUpdatedEvent {
}
