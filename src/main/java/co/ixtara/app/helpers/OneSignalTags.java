/*
 * Shared string constants: three tag names, and "1" and "0" as the true and false values.
 */
package co.ixtara.app.helpers;

public class OneSignalTags {
    public static final String NEW_BOOKS = "new_books";
    public static final String PROMO = "promo";
    public static final String FALSE = "0";
    public static final String TRUE = "1";
    public static final String QUOTES = "quotes";
}
