/*
 * Dialog for typing a note's text. Given an existing NotesAndMarks, it prefills the text when the
 * note's type is 0. On save it either stores the new text with type 0 or, when the text is empty,
 * sets type 2, and then calls OnSave.save. Without a note, the typed text goes to OnSave.addNote.
 * The note and the callback come only through the constructor.
 */
package co.ixtara.app.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.database.data.NotesAndMarks;

public class AddNoteDialog extends DialogFragment {
    private final NotesAndMarks mNote;
    private final OnSave mOnSave;

    /**
     * The note may be null to create a new one; onSave must be non-null or the view dismisses
     * itself at once.
     */
    public AddNoteDialog(Context context, NotesAndMarks mNote, OnSave onSave) {
        this.mNote = mNote;
        this.mOnSave = onSave;
    }

    /**
     * Used when the system restores the dialog; without the note and its callback it closes.
     */
    public AddNoteDialog() {
        this(null, null, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.reader_add_note_dialog, container, false);
        // A dialog recreated by the system through the no-argument constructor has no callback, so
        // it closes.
        if (mOnSave == null) {
            dismiss();
            return rootView;
        }
        final EditText text = rootView.findViewById(R.id.edit_text);
        text.requestFocus();


        // Only a type-0 note's text is prefilled; other types start with an empty field.
        if (mNote != null && mNote.getType() == 0) {
            text.setText(mNote.getDisplayText());
        }

        rootView.findViewById(R.id.positive_button).setOnClickListener(view -> {
            if (text.getText() != null) {
                if (mNote != null) {
                    // Non-empty text overwrites the note's text and sets type 0. Empty text keeps
                    // the old text and sets type 2.
                    if (!text.getText().toString().equals("")) {
                        mNote.setDisplayText(String.valueOf(text.getText().toString()));
                        mNote.setType(0);
                    } else {
                        mNote.setType(2);
                    }

                    mOnSave.save();

                    AddNoteDialog.this.dismiss();
                } else {
                    // A new note receives the text as typed, including an empty string.
                    mOnSave.addNote(text.getText().toString());
                    AddNoteDialog.this.dismiss();
                }
            }
        });

        rootView.findViewById(R.id.negative_button).setOnClickListener(view -> AddNoteDialog.this.dismiss());

        return rootView;
    }

    public interface OnSave {
        void save();
        void addNote(String text);
    }

}
