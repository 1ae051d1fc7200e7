package app.panels;

import android.widget.TextView;

/**
 * Views of one table-of-contents row.
 */
public final class ContentRowHolder {
    public TextView title;
    public TextView location;
}
