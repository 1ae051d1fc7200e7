/*
 * Lists the books of one shelf with LibraryBooksViewHolder, passing this shelf's id and the
 * options listener to every holder. The book list belongs to the caller and is held by reference,
 * so removals here show up in the caller's list too.
 */
package co.ixtara.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.adapters.holders.LibraryBooksViewHolder;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.swipeitem.OptionsItemsListener;

import java.util.List;

public class ShelfBooksAdapter extends RecyclerView.Adapter<LibraryBooksViewHolder> {
    private final List<Book> mBooks;
    private final Context mContext;
    private final OptionsItemsListener mOptionsItemsListener;
    private final int mShelfId;

    public ShelfBooksAdapter(Context context, List<Book> books,
                             OptionsItemsListener optionsItemsListener, int shelfId) {
        mContext = context;
        mBooks = books;
        mOptionsItemsListener = optionsItemsListener;
        mShelfId = shelfId;
    }

    @Override
    public LibraryBooksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LibraryBooksViewHolder(
                mContext,
                (LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_books_list_row, parent, false)),
                mOptionsItemsListener, mShelfId);
    }

    @Override
    public void onBindViewHolder(LibraryBooksViewHolder holder, int position) {
        // Positions past the end of the list are left unbound instead of throwing.
        if(position < mBooks.size())
            holder.bind(mBooks.get(position));
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    /**
     * Removes the book by equals from the shared list but sends no change notification, so the
     * caller must notify the adapter afterward.
     */
    public void removeBook(Book book) {
        mBooks.remove(book);
    }
}
