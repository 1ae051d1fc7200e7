/*
 * Dialog for editing an existing note. The edit box is pre-filled only when the note's type is 0.
 * On confirm, non-empty text is stored with type 0, while an emptied note gets type 2 and keeps
 * its old text. Then the parent controller saves highlights and the dialog closes.
 */
package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;
import co.ixtara.reader.api.NotesAndMarks;

import app.pdf.NoteHolder;

/**
 * The Class NoteDialog.
 */
public final class NoteDialog extends DialogFragment
{		
	/** The notes. */
	public final NotesAndMarks notes;
	
	/** The parent. */
	public final NoteHolder parent;
	
	/**
	 * Instantiates a new note dialog.
	 *
	 * @param notes the notes
	 * @param parent the parent
	 */
	public NoteDialog(final NotesAndMarks notes, final NoteHolder parent)
	{
		this.notes = notes;

		this.parent = parent;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.reader_add_note_dialog, container, false);
        
        final EditText editText = (EditText)rootView.findViewById(R.id.edit_text);

        editText.requestFocus();

        if (notes != null)
        {
	        if (notes.getType() == 0)
	        {
	        	editText.setText(notes.getDisplayText());
	        }
        }
        
        rootView.findViewById(R.id.positive_button).setOnClickListener(v -> NoteDialog.this.saveNote(editText, v));
        
        rootView.findViewById(R.id.negative_button).setOnClickListener(v -> NoteDialog.this.dismiss());
        
        return rootView;
	}

	/**
	 * Save note.
	 *
	 * @param editText the edit text
	 * @param v the v
	 */
	public final void saveNote(final EditText editText, final View v)
	{
		if (editText.getText() != null)
		{
			if (this.notes != null)
			{
				// An empty box changes only the type and leaves the previous display text in
				// place.
				if (!editText.getText().toString().equals(""))
				{	
					this.notes.setDisplayText(editText.getText().toString());
					
					this.notes.setType(0);
				}
				else 
				{
					this.notes.setType(2);
				}
				
				// Runs after either branch, so both an edit and an emptied note are saved.
				this.parent.controller.saveHighlights();											
			}
			else
			{				
				final NoteHolder parent = this.parent;
				
				editText.getText().toString();
				
				parent.getClass();
			}
			
			this.dismiss();
		}		
	}
	
}
