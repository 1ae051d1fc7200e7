/*
 * Marker class with no members, where its type is the entire message.
 */
package co.ixtara.app.events;

public class ReloadCategories {
}
