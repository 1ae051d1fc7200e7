/*
 * Field-less class whose type alone signals the event to receivers.
 */
package co.ixtara.app.events;

public class ForceLogoutDialog {
}
