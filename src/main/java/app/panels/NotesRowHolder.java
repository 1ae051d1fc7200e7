/*
 * Holds only public view references with no logic; each field stays null until something assigns
 * it.
 */
package app.panels;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one notes-and-marks row.
 */
public final class NotesRowHolder {
    public TextView header;
    public TextView detail;
    public TextView location;
    public ImageView icon;
    public ImageView colorIcon;
}
