/*
 * Callbacks for gaining or losing audio focus, with whether ducking is allowed.
 */
package co.ixtara.app.services;

public interface MusicFocusable {
    void onGainedAudioFocus();
    void onLostAudioFocus(boolean canDuck);
}
