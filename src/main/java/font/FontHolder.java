package font;

import android.content.Context;

import co.ixtara.reader.api.Font;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reading fonts by the names shown in the font picker, in Font order. One shared instance,
 * made at start-up by ReaderManager; the typefaces are created as each font is registered.
 */
public final class FontHolder {

    public static FontHolder instance;

    public final Map<String, Font> fonts = new LinkedHashMap<>();

    public FontHolder(Context context) {
        for (Font font : Font.values()) {
            font.getTypeface();
            font.getEnTypeface();
            fonts.put(font.getName(), font);
        }
    }

    public static FontHolder getInstance(Context context) {
        if (instance == null) {
            instance = new FontHolder(context);
        }
        return instance;
    }
}
