/*
 * Offers share, save, buy and report actions for a store book in a bottom sheet; each tap is
 * handed to the caller's ActionListener and the sheet then closes. setBook, setOwned and
 * setActionListener must be called before the view is created. Header text and button visibility
 * are computed once in onCreateView from the price, ownership, the user's register type and
 * whether the book exists in the local database.
 */
package co.ixtara.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.ixtara.app.R;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.settings.LoginSharedPreferences;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BookDetailsOptionsBottomSheet extends BottomSheetDialogFragment {

    private ResultBook mBook;
    private ActionListener mActionListener;
    private boolean mOwned;
    private TextView saveBook;

    public void setActionListener(ActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    public void setBook(ResultBook book) {
        this.mBook = book;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.book_details_options_bottom_sheet, container, false);

        TextView maintitle = view.findViewById(R.id.title);
        // With no book the layout is returned without text or listeners.
        if (mBook == null)
            return view;

        // The price is truncated to an int for the header, so 4.99 is shown as 4.
        int priceInt = (int) mBook.price;

        maintitle.setText("اشتر كتاب" + " < " + mBook.title + " > " + " بسعر " + priceInt + " ياقوتة");

        LoginSharedPreferences pref = LoginSharedPreferences.getInstance(getContext());

        saveBook = view.findViewById(R.id.save_book);
        LinearLayout buyBook = view.findViewById(R.id.buy_book);

        // Buy is hidden for free books, owned books and register type 0, which also hides save;
        // these checks only ever hide, so a later one cannot show a button again.
        if (mBook.price == 0)
            buyBook.setVisibility(View.GONE);

        if (mOwned)
            buyBook.setVisibility(View.GONE);

        if (pref.getUserRegisterType() == 0) {
            buyBook.setVisibility(View.GONE);
            saveBook.setVisibility(View.GONE);
        }

        if (DatabaseManager.getInstance(getContext()).isBookExist(mBook.bookId))
            setSavedButton();
        else setUnsavedButton();

        view.findViewById(R.id.share_book).setOnClickListener(v -> {
            // mActionListener is called without a null check, so it must be set before any tap.
            mActionListener.onShare();
            dismiss();
        });

        saveBook.setOnClickListener(v -> {
            mActionListener.onSave();
            dismiss();
        });

        buyBook.setOnClickListener(v -> {
            mActionListener.onBuy();
            dismiss();
        });

        view.findViewById(R.id.report).setOnClickListener(v -> {
            mActionListener.onReport();
            dismiss();
        });

        return view;


    }

    public void setOwned(boolean isOwned) {
        mOwned = isOwned;
    }

    private void setSavedButton() {
        // Sample wording is used only for an unowned paid book, and owned or free books get shelf
        // wording. The icon goes in the right compound-drawable slot.
        if (!mOwned && mBook.price != 0)
            saveBook.setText(getResources().getString(R.string.saved_sample));
        else
            saveBook.setText(getResources().getString(R.string.saved_on_shelf));
        saveBook.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_saved), null);

    }

    private void setUnsavedButton() {
        if (!mOwned && mBook.price != 0)
            saveBook.setText(getResources().getString(R.string.save_sample));
        else
            saveBook.setText(getResources().getString(R.string.save_on_shelf));
        saveBook.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_save), null);

    }


    /**
     * Implemented by the host; each method is called once per tap, just before the sheet is
     * dismissed.
     */
    public interface ActionListener {
        void onShare();

        void onBuy();

        void onReport();

        void onSave();
    }

}
