package app.pdf;

import android.widget.TextView;

/**
 * Views of one search result row.
 */
public final class SearchRowHolder {
    public TextView result;
    public TextView location;
}
