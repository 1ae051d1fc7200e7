package reading;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import co.ixtara.reader.api.Font;

/**
 * The reader's settings. They live in the app's "SETTINGS" preferences under the keys the app's
 * SettingsManager uses, so a change made on either settings screen is seen by the other; every
 * getInstance call reads the values again.
 */
public final class ReaderSettings {

    private static ReaderSettings instance;

    public final SharedPreferences prefs;
    /**
     * Page transition, 0 for none or 1-10 for the transitions of PagerLayoutHelper.
     */
    public int transitionMode;
    public boolean verticalScroll;
    /**
     * 1 shows the reading progress bar, 0 hides it.
     */
    public int progressMode;
    public boolean nightMode;
    /**
     * Audio skip step in milliseconds.
     */
    public int skipTime;
    public boolean volumeUsed;
    public boolean keepAwake;
    public boolean progressEnabled;
    public final Typeface typeface;

    private ReaderSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        typeface = Font.DEFAULT.getTypeface();
    }

    public static ReaderSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ReaderSettings(context);
        }
        instance.load();
        return instance;
    }

    private void load() {
        transitionMode = prefs.getInt("animation", 0);
        verticalScroll = prefs.getBoolean("vertical_scroll", false);
        nightMode = prefs.getBoolean("night_mode", false);
        skipTime = prefs.getInt("audioSkipTime", 10000);
        volumeUsed = prefs.getBoolean("isVolumeUsed", true);
        keepAwake = prefs.getBoolean("isKeepAwake", true);
        progressEnabled = prefs.getBoolean("enableProgressBar", false);
        progressMode = progressEnabled ? 1 : 0;
    }

    public void setVerticalScroll(boolean verticalScroll) {
        this.verticalScroll = verticalScroll;
        prefs.edit().putBoolean("vertical_scroll", verticalScroll).apply();
    }

    public void setPageFlip(int transitionMode) {
        this.transitionMode = transitionMode;
        prefs.edit().putInt("animation", transitionMode).apply();
    }

    public void setKeepAwake(boolean keepAwake) {
        this.keepAwake = keepAwake;
        prefs.edit().putBoolean("isKeepAwake", keepAwake).apply();
    }

    public void setProgressEnabled(boolean progressEnabled) {
        this.progressEnabled = progressEnabled;
        this.progressMode = progressEnabled ? 1 : 0;
        prefs.edit().putBoolean("enableProgressBar", progressEnabled).apply();
    }

    public void setVolumeUsed(boolean volumeUsed) {
        this.volumeUsed = volumeUsed;
        prefs.edit().putBoolean("isVolumeUsed", volumeUsed).apply();
    }
}
