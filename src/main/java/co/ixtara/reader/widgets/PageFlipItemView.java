/*
 * A compound view that shows an icon and a label, both taken from its styled image and text
 * attributes, and tints them to show selection. Every constructor funnels into init. init reads
 * the attributes, inflates page_flip_item into this LinearLayout and binds the two children. It
 * then reapplies the current selected state, so the tint is correct from the start. setSelected
 * keeps the icon and label colours in step with the selection state afterwards.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.ixtara.reader.R;

public class PageFlipItemView extends LinearLayout {

    private Drawable image;
    private String text;

    private ImageView imageView;
    private TextView label;

    /**
     * Kept so setSelected can resolve the brand colour each time selection changes.
     */
    private Context context;
    public PageFlipItemView(Context context) {
        super(context);

        init(context, null);
    }

    public PageFlipItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public PageFlipItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        // Without attrs, as when built in code, image and text stay null, so the view starts with
        // no icon and an empty label.
        if (attrs != null) {
            Resources.Theme theme = context.getTheme();
            TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.PageFlipItemView, 0, 0);

            try {
                image = a.getDrawable(R.styleable.PageFlipItemView_image);
                text = a.getString(R.styleable.PageFlipItemView_text);
            } finally {
                // Recycling in finally hands the TypedArray back even if reading an attribute
                // throws.
                a.recycle();
            }
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated children become children of this view, which is why
        // findViewById on this finds them next.
        layoutInflater.inflate(R.layout.page_flip_item, this, true);

        imageView = findViewById(R.id.image);
        label = findViewById(R.id.label);

        label.setText(text);
        imageView.setImageDrawable(image);

        // imageView and label must be bound before this call, because setSelected uses both.
        setSelected(isSelected());
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Forwarding the state to the image lets state-based drawables switch, and the colour
        // filter then tints the whole icon.
        imageView.setSelected(selected);
        if (selected) {
            int color = ContextCompat.getColor(context, R.color.light_brand);
            imageView.setColorFilter(color);
            label.setTextColor(color);
        } else {
            imageView.setColorFilter(Color.WHITE);
            label.setTextColor(Color.WHITE);
        }
    }
}
