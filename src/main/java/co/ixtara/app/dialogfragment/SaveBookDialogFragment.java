/*
 * Asks the user to confirm saving a given book, with yes and no buttons wired to two separate
 * callbacks. setBook and both listener setters must run before the view is created, because
 * onCreateView reads the book once and attaches the listeners there. Each button calls its
 * callback first and then dismisses.
 */
package co.ixtara.app.dialogfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.database.data.Book;

public class SaveBookDialogFragment extends DialogFragment {
    /**
     * The two single-method interfaces share the same onClick signature, and their separate types
     * keep the yes and no handlers from being swapped.
     */
    private SaveBookDialogFragment.OnPositiveButtonClicked mOnPositiveButtonClicked;
    private SaveBookDialogFragment.OnNegativeButtonClicked mOnNegativeButtonClicked;
    private Book mBook;

    public void setOnPositiveButtonClicked(OnPositiveButtonClicked onPositiveButtonClicked) {
        mOnPositiveButtonClicked = onPositiveButtonClicked;
    }

    public void setOnNegativeButtonClicked(OnNegativeButtonClicked onNegativeButtonClicked) {
        mOnNegativeButtonClicked = onNegativeButtonClicked;
    }

    public void setBook(Book book) {
        mBook = book;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_save_book_dialog, container, false);

        TextView titleView = view.findViewById(R.id.title);
        TextView positiveButton = view.findViewById(R.id.positive_button);
        TextView negativeButton = view.findViewById(R.id.negative_button);

        // Without a book, the title shows the error string and neither button gets a listener, so
        // tapping either one does nothing.
        if (mBook == null) {
            titleView.setText(getResources().getString(R.string.error));
        } else {
            // The title is built in pieces: the save_book_title text, a space, the book's title,
            // and then a trailing question mark.
            titleView.setText(R.string.save_book_title);
            titleView.append(" ");
            titleView.append(mBook.getTitle());
            titleView.append("؟");

            positiveButton.setOnClickListener(
                    view1 -> {
                        mOnPositiveButtonClicked.onClick();
                        dismiss();
                    }
            );

            negativeButton.setOnClickListener(
                    view1 -> {
                        mOnNegativeButtonClicked.onClick();
                        dismiss();
                    }
            );
        }
        return view;
    }

    public interface OnPositiveButtonClicked {
        void onClick();
    }

    public interface OnNegativeButtonClicked {
        void onClick();
    }
}
