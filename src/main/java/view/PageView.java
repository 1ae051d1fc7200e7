package view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.paging.PageConfig;

/**
 * Turns a chapter's plain text and its spans entry into styled text.
 * <p>
 * Spans format. Each chapter "Text/chapter-NNN.html" of a book archive holds the chapter as plain
 * UTF-8 text (paragraphs separated by "\n\n"); the entry "Text/chapter-NNN.html.spans" next to it
 * holds its styling as a JSON array of objects. Every object has "type", "start" and "end"
 * (character offsets into the chapter text, end exclusive) and, depending on the type:
 * <ul>
 *   <li>"bold", "italic", "bolditalic", "underline", "sup", "sub": nothing more;</li>
 *   <li>"size": "scale", the text size relative to the body text (e.g. 1.5 for a heading);</li>
 *   <li>"align": "align", one of "center", "opposite" or "normal" (whole paragraphs);</li>
 *   <li>"link": "href", an http(s) or mailto URL, "#anchor" inside the same chapter, or
 *       "chapter-NNN.html#anchor" for another chapter (anchors are the keys of
 *       Index/locations.json);</li>
 *   <li>"image": "src", the image's entry name in the archive (e.g. "Images/fig1.jpg"), and
 *       "width"/"height", its size in pixels. The range covers one placeholder character
 *       (U+FFFC) of the text.</li>
 * </ul>
 * Objects of other types, and ranges outside the text, are skipped.
 */
public final class PageView {

    private PageView() {
    }

    public static SpannableStringBuilder parseSpans(String text, String spansJson, PageConfig config) {
        SpannableStringBuilder result = new SpannableStringBuilder(text);
        JSONArray spans;
        try {
            spans = new JSONArray(spansJson);
        } catch (JSONException e) {
            Log.e("PageView", "parseSpans: spans are not a JSON array", e);
            return result;
        }
        int length = result.length();
        for (int i = 0; i < spans.length(); i++) {
            JSONObject span = spans.optJSONObject(i);
            if (span == null) {
                continue;
            }
            int start = span.optInt("start", -1);
            int end = span.optInt("end", -1);
            if (start < 0 || end <= start || end > length) {
                continue;
            }
            Object style = createSpan(span, config);
            if (style != null) {
                result.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    private static Object createSpan(JSONObject span, PageConfig config) {
        switch (span.optString("type")) {
            case "bold":
                return new StyleSpan(Typeface.BOLD);
            case "italic":
                return new StyleSpan(Typeface.ITALIC);
            case "bolditalic":
                return new StyleSpan(Typeface.BOLD_ITALIC);
            case "underline":
                return new UnderlineSpan();
            case "sup":
                return new SuperscriptSpan();
            case "sub":
                return new SubscriptSpan();
            case "size":
                return new RelativeSizeSpan((float) span.optDouble("scale", 1.0));
            case "align":
                String align = span.optString("align", "normal");
                Layout.Alignment alignment = "center".equals(align) ? Layout.Alignment.ALIGN_CENTER
                        : "opposite".equals(align) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                return new AlignmentSpan.Standard(alignment);
            case "link":
                String href = span.optString("href", "");
                return href.isEmpty() ? null : new URLSpan(href);
            case "image":
                String src = span.optString("src", "");
                return src.isEmpty() ? null : new ImageSpan(placeholder(span, config), src);
            default:
                return null;
        }
    }

    /**
     * An empty drawable with the image's size on screen, scaled down to fit the page. The page
     * replaces it with the decoded image when it is shown.
     */
    private static ColorDrawable placeholder(JSONObject span, PageConfig config) {
        float width = (float) span.optDouble("width", 1.0) * config.density;
        float height = (float) span.optDouble("height", 1.0) * config.density;
        if (width < 1f) width = 1f;
        if (height < 1f) height = 1f;
        float scale = 1f;
        if (config.pageWidth > 0 && width > config.pageWidth) {
            scale = config.pageWidth / width;
        }
        if (config.pageHeight > 0 && height * scale > config.pageHeight) {
            scale = config.pageHeight / height;
        }
        ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
        drawable.setBounds(0, 0, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
        return drawable;
    }
}
