/*
 * Has no fields or methods, so it acts purely as a type-based signal.
 */
package co.ixtara.app.events;

public class ClearSelectedCategory {
}
