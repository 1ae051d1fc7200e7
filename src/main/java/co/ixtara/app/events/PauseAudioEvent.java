/*
 * Empty marker type that carries no data, so only its class matters.
 */
package co.ixtara.app.events;

public class PauseAudioEvent {
}
