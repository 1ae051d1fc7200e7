package co.ixtara.reader.api;

import android.graphics.Typeface;

/**
 * Reading fonts. The ordinal is what ReaderStyle and the app store, so new fonts go at the end.
 * Each font has an Arabic and a Latin typeface, both taken from the system font families, and
 * three line-spacing multipliers for the small, medium and large spacing settings.
 */
public enum Font {
    DEFAULT("\u0627\u0644\u062e\u0637 \u0627\u0644\u0627\u0641\u062a\u0631\u0627\u0636\u064a", "sans-serif", "serif",
            new float[]{1.1f, 1.3f, 1.6f}),
    AREF_RUQAA("\u062e\u0637 \u0627\u0644\u0631\u0642\u0639\u0629", "serif", "serif",
            new float[]{1.25f, 1.45f, 1.75f});

    private final String displayName;
    private final String family;
    private final String enFamily;
    private final float[] lineSpaceMultiplier;
    private Typeface typeface;
    private Typeface enTypeface;

    Font(String name, String family, String enFamily, float[] lineSpaceMultiplier) {
        this.displayName = name;
        this.family = family;
        this.enFamily = enFamily;
        this.lineSpaceMultiplier = lineSpaceMultiplier;
    }

    /**
     * The name shown in the font picker, also the key of FontHolder.fonts.
     */
    public String getName() {
        return displayName;
    }

    /**
     * Typeface for Arabic text.
     */
    public Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.create(family, Typeface.NORMAL);
        }
        return typeface;
    }

    /**
     * Typeface for text in other languages.
     */
    public Typeface getEnTypeface() {
        if (enTypeface == null) {
            enTypeface = Typeface.create(enFamily, Typeface.NORMAL);
        }
        return enTypeface;
    }

    /**
     * Multipliers for line spacing index 0 (small), 1 (medium) and 2 (large).
     */
    public float[] getLineSpaceMultiplier() {
        return lineSpaceMultiplier;
    }
}
