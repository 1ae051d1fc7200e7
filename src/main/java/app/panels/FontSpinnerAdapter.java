package app.panels;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import font.FontHolder;

import java.util.ArrayList;

/**
 * Spinner adapter that draws each font name in its own typeface. Names are keys into
 * FontHolder.fonts, and unknown names fall back to Font.DEFAULT.
 */
public final class FontSpinnerAdapter extends ArrayAdapter<String> {

    public int selectedPosition = -1; // Default: no selection
    public final Context context;
    public final ArrayList<String> fontNames;

    public FontSpinnerAdapter(Context context, ArrayList<String> fontNames) {
        super(context, android.R.layout.simple_spinner_item, fontNames);
        this.context = context;
        this.fontNames = fontNames;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView fontNameTextView = (TextView) super.getDropDownView(position, convertView, parent);

        // Get the custom font for the specific item
        FontHolder fontHolder = FontHolder.instance;
        // FontHolder must be initialised before the spinner renders, or this throws.
        if (fontHolder == null) {
            throw new IllegalStateException("FontManager getBanner called before init");
        }
        Font font = (Font) fontHolder.fonts.get(fontNames.get(position));

        // Set the custom Typeface for this item
        fontNameTextView.setTypeface((font == null ? Font.DEFAULT : font).getTypeface());
        fontNameTextView.setTextSize(20);
        fontNameTextView.setTextColor(context.getColor(R.color.white));  // Set the text color here
        // The background is reset on every call because convertView may be a recycled view that
        // still shows the highlight.
        fontNameTextView.setBackgroundColor(context.getColor(R.color.fixed_dark_grey));

        // Highlight the selected item
        if (selectedPosition != -1 && position == selectedPosition) {
            fontNameTextView.setBackgroundColor(context.getColor(R.color.fixed_med_grey)); // Change background color for selection
        }

        fontNameTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); // Align to start (right in RTL), centered vertically
        fontNameTextView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); // Ensure RTL layout

        return fontNameTextView;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Use the default layout for the spinner closed view
        TextView fontNameTextView = (TextView) super.getView(position, convertView, parent);

        FontHolder fontHolder = FontHolder.instance;
        if (fontHolder == null) {
            throw new IllegalStateException("FontManager getBanner called before init");
        }
        Font font = (Font) fontHolder.fonts.get(fontNames.get(position));

        // Set typeface and size for the closed view of the spinner
        fontNameTextView.setTypeface((font == null ? Font.DEFAULT : font).getTypeface());
        fontNameTextView.setTextColor(context.getColor(R.color.white)); // Set the text color for the closed view
        fontNameTextView.setTextSize(16); // Ensure a smaller size for closed view

        return fontNameTextView;
    }
}
