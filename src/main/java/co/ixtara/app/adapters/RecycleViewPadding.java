/*
 * Adds the same space, in pixels, on all four sides of every item, so two neighboring items end up
 * twice that space apart; LibraryAdapter uses it for its shelves row.
 */
package co.ixtara.app.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecycleViewPadding extends RecyclerView.ItemDecoration {
    final int mSpace;

    public RecycleViewPadding(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.bottom = mSpace;
        outRect.top = mSpace;
        outRect.right = mSpace;
        outRect.left = mSpace;
    }
}
