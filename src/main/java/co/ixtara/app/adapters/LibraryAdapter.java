/*
 * Shows a library screen as one list: the first row is a horizontal strip of shelves and each
 * later row is one of the user's books. The book and shelf lists are passed in and held by
 * reference, and position p > 0 shows book p - 1. The shelves row hosts its own ShelvesAdapter,
 * which is refilled from the shelf list on each bind. Holders copy the listeners when they are
 * built, so both listeners must be set before rows are created.
 */
package co.ixtara.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.adapters.holders.LibraryBooksViewHolder;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.server.data.store.ResultShelf;
import co.ixtara.app.swipeitem.OptionsItemsListener;
import co.ixtara.app.swipeitem.ShelvesActionListener;

import java.util.List;

public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "LibraryAdapter";
    private static final int VIEW_SHELVES = 0, VIEW_BOOKS = 1;
    final Context mContext;
    private final List<Book> mBooks;
    private final List<ResultShelf> mShelves;
    private OptionsItemsListener mOptionsItemsListener;
    private ShelvesActionListener mShelvesActionListener;

    public void setOptionsItemsListener(OptionsItemsListener optionsItemsListener) {
        this.mOptionsItemsListener = optionsItemsListener;
    }

    public LibraryAdapter(Context mContext, List<Book> books, List<ResultShelf> shelves) {
        this.mContext = mContext;
        this.mBooks = books;
        this.mShelves = shelves;
    }

    public List<Book> getBooks() {
        return mBooks;
    }

    public List<ResultShelf> getShelves() {
        return mShelves;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Book rows get -1 as the last constructor argument, where ShelfBooksAdapter passes its
        // own shelf id.
        if(viewType == VIEW_SHELVES){
            return new ShelvesViewHolder((LayoutInflater.from(mContext).inflate(R.layout.view_shelves_rv, parent, false)));
        }else {
            return new LibraryBooksViewHolder(
                    mContext,
                    (LayoutInflater.from(mContext)
                            .inflate(R.layout.user_books_list_row, parent, false)),
                    mOptionsItemsListener, -1);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 is always the shelves row, so books are offset by one: position 3 binds
        // mBooks.get(2).
        if(position == 0) {
            ((ShelvesViewHolder)holder).bind();
        } else if(position > 0) {
            ((LibraryBooksViewHolder)holder).bind(mBooks.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the shelves row, which is present even when there are no books.
        return mBooks.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) return VIEW_SHELVES;
        if(position > 0) if (!mBooks.isEmpty()) return VIEW_BOOKS;
        // With an empty book list, no position beyond 0 exists, and the default type returned here
        // is 0, the same value as VIEW_SHELVES.
        return super.getItemViewType(position);
    }

    private class ShelvesViewHolder extends RecyclerView.ViewHolder {
        final RecyclerView shelves;
        final ShelvesAdapter adapter;

        ShelvesViewHolder(@NonNull View itemView) {
            super(itemView);
            shelves = itemView.findViewById(R.id.shelves_rv);
            final LinearLayoutManager llm = new LinearLayoutManager(mContext);
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            llm.setSmoothScrollbarEnabled(false);
            // The reversed horizontal layout places the first shelf at the end of the row instead
            // of the start.
            llm.setReverseLayout(true);
            adapter = new ShelvesAdapter(mContext);
            // The listener is read only here, so a later setShelvesActionsListener call does not
            // reach a shelves row that already exists.
            adapter.setShelfActionsListener(mShelvesActionListener);
            shelves.addItemDecoration(new RecycleViewPadding((int) mContext.getResources().getDimension(R.dimen.item_padding_10)));
            shelves.setLayoutManager(llm);
            shelves.setNestedScrollingEnabled(false);
            shelves.setAdapter(adapter);
        }

        public void bind() {
            // Replaces the inner adapter's contents with the current shelves and redraws it in
            // full.
            adapter.getShelves().clear();
            adapter.getShelves().addAll(mShelves);
            adapter.notifyDataSetChanged();
        }
    }

    public void setShelvesActionsListener(ShelvesActionListener shelvesActionListener) {
        this.mShelvesActionListener = shelvesActionListener;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the slot, not the book, and changes meaning when
        // rows are inserted or removed.
        return position;
    }
}
