/*
 * Feeds a RecyclerView with one row per ResultShelf in an internal list, followed by one trailing
 * row for adding a shelf. Shelf rows show the name, a book-count phrase built from string
 * resources and up to four cover thumbnails loaded with Picasso. Each shelf row reports a tap, a
 * delete or a rename to the ShelvesActionListener given through setShelfActionsListener. The
 * trailing row either shows a dialog whose positive button starts AccountActivity, or shows
 * CreateShelfDialogFragment, depending on the stored register type. Every click handler
 * dereferences the listener, so it must be set before rows can be clicked.
 */
package co.ixtara.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.R;
import co.ixtara.app.fragments.CreateShelfDialogFragment;
import co.ixtara.app.server.data.store.ResultShelf;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.swipeitem.ShelvesActionListener;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ShelvesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ShelvesAdapter";

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder treats any value other than
     * SHELF_VIEW as the add row.
     */
    private static final int SHELF_VIEW = 0;
    private static final int ADD_NEW_SHELF_VIEW = 1;


    /**
     * Never replaced, only changed in place through getShelves; the adapter calls no notify method
     * itself, so whoever changes this list must notify the adapter.
     */
    private final List<ResultShelf> mShelves = new ArrayList<>();

    private final Context mContext;
    private ShelvesActionListener mShelvesActionListener;

    public ShelvesAdapter(Context context) {
        mContext = context;
    }

    /**
     * Returns the live backing list rather than a copy, so changes made by the caller become the
     * rows shown.
     */
    public List<ResultShelf> getShelves() {
        return mShelves;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == SHELF_VIEW) {
            return new ShelfViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shelf_item, parent, false));
        } else {
            return new AddNewShelfHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.add_new_shelf, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only shelf rows need binding; the add row has fixed content from its layout, and its
        // click handler is set once in its constructor.
        if (getItemViewType(position) == SHELF_VIEW) {
            ((ShelfViewHolder) holder).bind(mShelves.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the trailing add row, so an empty list still gives a count of 1, with
        // position 0 being the add row.
        return mShelves.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 shelves, positions 0 to 2 are SHELF_VIEW and position 3 is
        // ADD_NEW_SHELF_VIEW.
        return position < mShelves.size() ? SHELF_VIEW : ADD_NEW_SHELF_VIEW;
    }

    public void setShelfActionsListener(ShelvesActionListener shelvesActionListener) {
        mShelvesActionListener = shelvesActionListener;
    }

    class ShelfViewHolder extends RecyclerView.ViewHolder {

        private final TextView mName;
        private final TextView mNOofBooks;
        ImageView mImage1, mImage2, mImage3, mImage4;

        /**
         * The shelf bound last; the listeners built once in the constructor read it at click time,
         * so a recycled holder acts on the shelf it currently shows.
         */
        private ResultShelf mShelf;

        ShelfViewHolder(@NonNull View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.shelf_name);
            mNOofBooks = itemView.findViewById(R.id.no_of_books);
            mImage1 = itemView.findViewById(R.id.image_1);
            mImage2 = itemView.findViewById(R.id.image_2);
            mImage3 = itemView.findViewById(R.id.image_3);
            mImage4 = itemView.findViewById(R.id.image_4);

            itemView.setOnClickListener(view -> mShelvesActionListener.onOpenShelf(mShelf));
            // A long press opens a popup whose delete and rename items pass only the shelf id to
            // the listener; returning true consumes the long press, so no ordinary click follows
            // it.
            itemView.setOnLongClickListener(v -> {
                PopupMenu popup = new PopupMenu(mContext, itemView);
                popup.inflate(R.menu.menu_delete_shelf);
                popup.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == R.id.delete) {
                        mShelvesActionListener.onDelete(mShelf.id);
                        return true;
                    }
                    if (item.getItemId() == R.id.rename) {
                        mShelvesActionListener.onRename(mShelf.id);
                        return true;
                    }
                    return false;
                });

                popup.show();
                return true;
            });
        }

        /**
         * Count text comes from resources: 0 gives the empty-shelf string; 1 and 2 use their own
         * strings after the "have" string; 3 or more append the number and then the books string.
         * For example, 5 gives have + " 5 " + books.
         */
        void bind(ResultShelf shelf) {
            mShelf = shelf;
            mName.setText(shelf.name);
            if (shelf.numberOfBooks == 0) {
                mNOofBooks.setText(mContext.getResources().getString(R.string.empty_shelf));
                fillImages(shelf);
            } else {
                fillImages(shelf);
                mNOofBooks.setText(mContext.getResources().getString(R.string.have));
                mNOofBooks.append(" ");
                mNOofBooks.append((shelf.numberOfBooks == 1 ?
                        mContext.getResources().getString(R.string.one_book) :
                        (shelf.numberOfBooks == 2) ? mContext.getResources().getString(R.string.two_books) :
                                String.valueOf(shelf.numberOfBooks)));
                // The one- and two-book strings stand alone, so the books word is appended only
                // from 3 books up.
                if (shelf.numberOfBooks < 3)
                    return;
                mNOofBooks.append(" ");
                mNOofBooks.append(mContext.getResources().getString(R.string.books));
            }
        }

        /**
         * The number of covers comes from the books array, clamped to 4, not from numberOfBooks.
         * Each case sets all four views, because a recycled holder would otherwise keep the
         * previous shelf's visibility. Example: 6 books clamp to 4 and show every image; 2 books
         * show images 1 and 2 and hide 3 and 4.
         */
        private void fillImages(ResultShelf shelf) {
            int size = Math.min(shelf.books.length, 4);
            switch (size) {
                case 0: {
                    mImage1.setVisibility(View.GONE);
                    mImage2.setVisibility(View.GONE);
                    mImage3.setVisibility(View.GONE);
                    mImage4.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    mImage1.setVisibility(View.VISIBLE);
                    Picasso.get().load(shelf.books[0].coverThumbUrl).into(mImage1);
                    mImage2.setVisibility(View.GONE);
                    mImage3.setVisibility(View.GONE);
                    mImage4.setVisibility(View.GONE);
                    break;
                }
                case 2: {
                    mImage1.setVisibility(View.VISIBLE);
                    mImage2.setVisibility(View.VISIBLE);
                    Picasso.get().load(shelf.books[0].coverThumbUrl).into(mImage1);
                    Picasso.get().load(shelf.books[1].coverThumbUrl).into(mImage2);
                    mImage3.setVisibility(View.GONE);
                    mImage4.setVisibility(View.GONE);
                    break;
                }
                case 3: {
                    mImage1.setVisibility(View.VISIBLE);
                    mImage2.setVisibility(View.VISIBLE);
                    mImage3.setVisibility(View.VISIBLE);
                    Picasso.get().load(shelf.books[0].coverThumbUrl).into(mImage1);
                    Picasso.get().load(shelf.books[1].coverThumbUrl).into(mImage2);
                    Picasso.get().load(shelf.books[2].coverThumbUrl).into(mImage3);
                    mImage4.setVisibility(View.GONE);
                    break;
                }
                case 4: {
                    mImage1.setVisibility(View.VISIBLE);
                    mImage2.setVisibility(View.VISIBLE);
                    mImage3.setVisibility(View.VISIBLE);
                    mImage4.setVisibility(View.VISIBLE);
                    Picasso.get().load(shelf.books[0].coverThumbUrl).into(mImage1);
                    Picasso.get().load(shelf.books[1].coverThumbUrl).into(mImage2);
                    Picasso.get().load(shelf.books[2].coverThumbUrl).into(mImage3);
                    Picasso.get().load(shelf.books[3].coverThumbUrl).into(mImage4);
                    break;
                }
            }
        }

    }

    class AddNewShelfHolder extends RecyclerView.ViewHolder {

        AddNewShelfHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                // When the stored register type is 0, a dialog is shown whose positive button
                // starts AccountActivity with the extra "type" set to 0; any other value opens the
                // create-shelf dialog instead.
                if (LoginSharedPreferences.getInstance(mContext).getUserRegisterType() == 0) {

                new AlertDialog.Builder(mContext, R.style.AlertDialogCustom)
                        .setTitle(R.string.login)
                        .setMessage(R.string.error_login_to_sync)
                        .setPositiveButton(R.string.login, (dialog, which) -> {
                            final Intent intent = new Intent(mContext, AccountActivity.class);
                            intent.putExtra("type", 0);
                            mContext.startActivity(intent);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();



            }else {

                    // The cast requires the adapter's context to be a FragmentActivity; any other
                    // context throws ClassCastException here.
                    FragmentManager ft = ((FragmentActivity) mContext).getSupportFragmentManager();

                    CreateShelfDialogFragment createShelfDif = new CreateShelfDialogFragment();
                    // The adapter never adds the new shelf to mShelves itself; after a successful
                    // creation it only calls onAddShelf, which leaves updating the list to the
                    // listener.
                    createShelfDif.setOnSuccessListener(() -> {
                        mShelvesActionListener.onAddShelf();
                    });
                    createShelfDif.show(ft, "create_shelf");



            }
        });
        }
    }


}
