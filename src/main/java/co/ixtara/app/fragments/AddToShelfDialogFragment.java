/*
 * Dialog that lists the user's shelves and adds one book to the shelf the user taps. The caller
 * supplies the book, the shelf list and an optional success listener through chained setters
 * before showing it. Each row click passes its shelf id from the view holder through the adapter's
 * listener to the dialog. The dialog then shows a waiting indicator and runs
 * BooksServer.addBookToShelf through TaskRunner. The result handler hides the indicator, closes
 * the dialog and reports the outcome with a toast, notifying the listener only on the accepted
 * status code.
 */
package co.ixtara.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.store.ResultShelf;
import co.ixtara.app.util.Util;

import java.util.List;

public class AddToShelfDialogFragment extends DialogFragment {
    private OnAddSuccessListener mOnAddSuccessListener;
    private Book mBook;
    /**
     * The adapter reads this list for both its count and its rows, so it must be set before the
     * dialog is shown.
     */
    List<ResultShelf> mShelvesList;

    public AddToShelfDialogFragment setOnAddSuccessListener(OnAddSuccessListener listener) {
        mOnAddSuccessListener = listener;
        return this;
    }

    public AddToShelfDialogFragment setBook(Book book) {
        mBook = book;
        return this;
    }

    public AddToShelfDialogFragment setShelvesList(List<ResultShelf> list) {
        mShelvesList = list;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_to_shelf_dialog, container, false);
        // Removes the dialog's title bar. requestFeature only works before the window content is
        // set, which is why it is called here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        TextView title = v.findViewById(R.id.title);
        TextView cancelBtn = v.findViewById(R.id.cancel_btn);
        RecyclerView rv = v.findViewById(R.id.shelves_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        rv.setLayoutManager(layoutManager);
        // Tells the RecyclerView that changes to the adapter do not change its own size, so it can
        // skip a full layout pass.
        rv.setHasFixedSize(true);
        ShelvesAdapter adapter = new ShelvesAdapter(getContext());
        rv.setAdapter(adapter);
        // The title is built only when the book and its title are present. For example, resource
        // texts "Add" and "to shelf" with a book "Dune" give "Add ( Dune ) to shelf".
        if (mBook != null && mBook.getTitle() != null) {
            title.setText(getResources().getString(R.string.add));
            title.append(" ( ");
            title.append(mBook.getTitle());
            title.append(" ) ");
            title.append(getResources().getString(R.string.to_shelf));
        }
        cancelBtn.setOnClickListener(view -> getDialog().dismiss());
        // Each holder copies the listener when it is created. It is set here, before layout
        // creates any holders, so every row gets it.
        adapter.setOnAddBookToShelfListener(shelf_id -> {
            IxtaraWaitingDialog.show(getContext());
            addBookToShelf(shelf_id, mBook.getBookId());
        });
        return v;
    }

    private void addBookToShelf(int shelf_id, int book_id) {
        // The first lambda performs the server request and the second handles its result.
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(() -> BooksServer.getInstance(getContext()).addBookToShelf(book_id, shelf_id), result -> {
            IxtaraWaitingDialog.hide();
            // If the dialog is already gone, only the waiting indicator is hidden. No toast is
            // shown and the listener is not called.
            if (getDialog() == null) {
                return;
            }
            getDialog().dismiss();
            // A null result means the request gave no response, and the user sees the generic
            // error text.
            if (result == null) {
                Util.showToast(getContext(), getResources().getString(R.string.error));
            } else {
                // Any other status code closes the dialog silently, without a toast and without
                // notifying the listener.
                int code = result.getStatus().getCode();
                // status code 500 is treated as a successful add
                if (code == 500) {
                    Util.showToast(getContext(), getResources().getString(R.string.added_successfully_to_shelf));
                    if (mOnAddSuccessListener != null) {
                        mOnAddSuccessListener.onSuccess();
                    }
                }
            }
        });
    }

    /**
     * This adapter is an inner class rather than a static one so that it can read the enclosing
     * dialog's mShelvesList.
     */
    class ShelvesAdapter extends RecyclerView.Adapter<ShelvesViewHolder> {

        final Context mContext;
        OnAddBookToShelfListener mOnAddBookToShelfListener;

        public void setOnAddBookToShelfListener(OnAddBookToShelfListener listener) {
            mOnAddBookToShelfListener = listener;
        }

        ShelvesAdapter(Context context) {
            mContext = context;
        }

        @Override
        public ShelvesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_categories, parent, false);
            return new ShelvesViewHolder(view, mContext, mOnAddBookToShelfListener);
        }

        @Override
        public void onBindViewHolder(ShelvesViewHolder holder, int position) {
            // The position is passed on so the row can pick its alternating background.
            holder.bind(mShelvesList.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mShelvesList.size();
        }
    }

    /**
     * Static, so it gets the click listener through its constructor rather than from the enclosing
     * dialog.
     */
    static class ShelvesViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final Context mContext;
        private ResultShelf mShelf;
        private final OnAddBookToShelfListener mOnAddBookToShelfListener;

        ShelvesViewHolder(View itemView, Context context, OnAddBookToShelfListener onAddBookToShelfListener) {
            super(itemView);
            mOnAddBookToShelfListener = onAddBookToShelfListener;
            mContext = context;
            title = itemView.findViewById(R.id.title);
            // The click reads mShelf when it happens, so a recycled holder reports the shelf it
            // was bound to most recently.
            itemView.setOnClickListener(view -> mOnAddBookToShelfListener.onAdd(mShelf.id));
        }

        public void bind(ResultShelf shelf, int position) {
            mShelf = shelf;
            title.setText(shelf.name);
            // Even positions (0, 2, 4) get light grey and odd positions get white, which gives
            // striped rows.
            if (position % 2 == 0) {
                title.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_grey));
            } else {
                title.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            }
        }
    }

    /**
     * Called after the add is accepted, so the caller can refresh its own view.
     */
    interface OnAddSuccessListener {
        void onSuccess();
    }

    /**
     * Carries the id of the tapped shelf from the row to the dialog.
     */
    interface OnAddBookToShelfListener {
        void onAdd(int shelf_id);
    }
}
