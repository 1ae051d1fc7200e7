package app.pdf;

/**
 * Gives SleepTimerDialog the player it sets the timer on.
 */
public final class SleepTimerHolder {
    public final PlayerFragment timer;

    public SleepTimerHolder(PlayerFragment timer) {
        this.timer = timer;
    }
}
