/*
 * Declares one back-press callback, backPressed, that returns a boolean.
 */
package co.ixtara.app;

public interface NeedsToHandleBack {
    boolean backPressed();
}
