/*
 * Wraps a MixerAdapter so its notifyDataSetChanged call can be posted or run as a Runnable.
 */
package app.panels;

public final class NotifyRunnable implements Runnable {
    public final MixerAdapter fragment;

    public NotifyRunnable(MixerAdapter adapter) {
        this.fragment = adapter;
    }

    @Override
    public final void run() {
        this.fragment.notifyDataSetChanged();
    }
}
