/*
 * Empty class that serves only as a typed signal, without a payload.
 */
package co.ixtara.app.events;

public class ShowAccountEvent {
}
