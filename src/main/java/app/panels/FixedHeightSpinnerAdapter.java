package app.panels;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import font.FontHolder;

import java.util.ArrayList;

/**
 * Titles are also looked up as font names for the closed view. The drop-down rows keep the default
 * typeface.
 */
public final class FixedHeightSpinnerAdapter extends ArrayAdapter<String> {

    public final Context context;
    public final ArrayList<String> itemTitles;



    public FixedHeightSpinnerAdapter(Context context, ArrayList<String> itemTitles) {
        super(context, android.R.layout.simple_spinner_item, itemTitles);
        this.context = context;
        this.itemTitles = itemTitles;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Inflate the default dropdown view
        View view = super.getDropDownView(position, convertView, parent);

        // Set a fixed height for dropdown items
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Fixed 100 px rather than dp, so the physical height varies with screen density.
            layoutParams.height = 100; // Set height to 100px
            view.setLayoutParams(layoutParams);
        }

        return view;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Use the default layout for the spinner closed view
        TextView titleTextView = (TextView) super.getView(position, convertView, parent);

        FontHolder fontHolder = FontHolder.instance;
        if (fontHolder == null) {
            throw new IllegalStateException("FontManager getBanner called before init");
        }
        Font font = (Font) fontHolder.fonts.get(itemTitles.get(position));

        // Set typeface and size for the closed view of the spinner
        titleTextView.setTypeface((font == null ? Font.DEFAULT : font).getTypeface());
        titleTextView.setTextColor(context.getColor(R.color.white)); // Set the text color for the closed view
        titleTextView.setTextSize(16); // Ensure a smaller size for closed view

        return titleTextView;
    }
}
