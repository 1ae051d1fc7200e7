/*
 * Card that measures itself as a square whose side is the smaller of the offered width and height,
 * then measures its child with id book_cover to exactly that square.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import co.ixtara.app.R;

public class SquareCardView extends CardView {

    ImageView image;

    public SquareCardView(Context context) {
        super(context);
    }

    public SquareCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SquareCardView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // square side is the smaller of the given width and height
        image = findViewById(R.id.book_cover);
        // Spec sizes are compared regardless of mode; for example width 300 and height 400 give a
        // 300 by 300 card.
        int squareDimen = MeasureSpec.getSize(heightMeasureSpec);
        squareDimen = (squareDimen > MeasureSpec.getSize(widthMeasureSpec)) ?
                MeasureSpec.getSize(widthMeasureSpec) :
                squareDimen;
        setMeasuredDimension(squareDimen, squareDimen);

        final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                squareDimen,
                View.MeasureSpec.EXACTLY
        );
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(
                squareDimen,
                View.MeasureSpec.EXACTLY
        );
        // EXACTLY specs force the cover image to fill the square; the card layout must contain
        // that child, or this call fails.
        image.measure(widthSpec, heightSpec);
    }
}
