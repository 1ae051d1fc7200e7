/*
 * Shows Book rows in a RecyclerView with title, author, file size, rating and cover, and keeps a
 * multi-selection for batch actions. Selection is stored in two structures: a SparseBooleanArray
 * of adapter positions drives the overlays drawn in bind, and a parallel list of Book objects is
 * filled by matching book ids against the current list. Clicks and long clicks are forwarded, with
 * the book id and the layout position, to OnBookSelectedListener, which must be set before rows
 * can be touched. removeItems deletes several positions from the highest down and groups
 * consecutive positions into single range notifications.
 */
package co.ixtara.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.server.CoverUtil;
import co.ixtara.app.util.RounderTransformer;
import co.ixtara.app.widgets.AutoResizeTextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class StorageManagementAdapter extends RecyclerView.Adapter<StorageManagementAdapter.BookFileViewHolder> {

    private static final String TAG = "FileManagementAdapter";
    @NonNull
    private ArrayList<Book> mBooks = new ArrayList<>();
    private final SparseBooleanArray selectedItems;
    private final ArrayList<Book> selectedBooks;
    public Context mContext;


    private OnBookSelectedListener onBookSelectedListener;

    public StorageManagementAdapter(Context context) {
        this.mContext = context;
        selectedItems = new SparseBooleanArray();
        selectedBooks = new ArrayList<>();
    }

    public void setBooks(@NonNull ArrayList<Book> books) {
        mBooks = books;
    }

    @NonNull
    public ArrayList<Book> getBooks() {
        return mBooks;
    }

    public void removeItem(int position) {
        mBooks.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The list passed in is sorted and emptied in place. Sorting from highest to lowest means that
     * removing one position never shifts a lower position still waiting. Example: [2,5,3,4]
     * becomes [5,4,3,2], one run of 4 gives removeRange(2,4), and a single notification follows.
     * [7,3] removes 7 alone, then 3 on the next pass.
     */
    public void removeItems(@NonNull List<Integer> positions) {
        // Reverse-sort the list
        Collections.sort(positions, (lhs, rhs) -> rhs - lhs);

        // Split the list in ranges
        while (!positions.isEmpty()) {
            if (positions.size() == 1) {
                removeItem(positions.get(0));
                positions.remove(0);
            } else {
                int count = 1;
                // Extends the run while each next entry is exactly one less than the entry before
                // it; for example, 9,8,7 count as one run and 4 stops it.
                while (positions.size() > count && positions.get(count).equals(positions.get(count - 1) - 1)) {
                    ++count;
                }

                if (count == 1) {
                    removeItem(positions.get(0));
                } else {
                    // The last entry of a run is its lowest position, so it becomes the start; the
                    // run 5,4,3 gives removeRange(3,3).
                    removeRange(positions.get(count - 1), count);
                }

                if (count > 0) positions.subList(0, count).clear();
            }
        }
    }

    /**
     * Removes at the same index itemCount times, because each removal shifts the next item down
     * into positionStart.
     */
    private void removeRange(int positionStart, int itemCount) {
        for (int i = 0; i < itemCount; ++i) {
            mBooks.remove(positionStart);
        }
        notifyItemRangeRemoved(positionStart, itemCount);
    }

    public void setOnBookSelectedListener(OnBookSelectedListener onBookSelectedListener) {
        this.onBookSelectedListener = onBookSelectedListener;
    }

    /**
     * Copies all selected keys into a new list and scans it, so each check costs time in
     * proportion to the selection size.
     */
    private boolean isSelected(int position) {
        return getSelectedItems().contains(position);
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); ++i) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public ArrayList<Book> getSelectedBooks() {
        return selectedBooks;
    }

    /**
     * A row's position and its book are tracked separately, so both structures are updated
     * together. notifyItemChanged then rebinds the row, and bind shows or hides the overlay.
     */
    public void toggleSelection(int position, int bookId) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
            removeSelectedBook(bookId);
        } else {
            selectedItems.put(position, true);
            addSelectedBook(bookId);
        }
        notifyItemChanged(position);
    }

    /**
     * Adds every book whose id matches, so a duplicate id adds more than one entry;
     * removeSelectedBook likewise drops every match.
     */
    private void addSelectedBook(int bookId) {
        for (int i = 0; i < mBooks.size(); i++) {
            if (mBooks.get(i).getBookId() == bookId) {
                selectedBooks.add(mBooks.get(i));
            }
        }
    }

    private void removeSelectedBook(int bookId) {
        selectedBooks.removeIf(book -> book.getBookId() == bookId);
    }

    /**
     * Takes a snapshot of the selected positions before clearing them, so exactly the rows that
     * were showing overlays get rebound.
     */
    public void clearSelection() {
        List<Integer> selection = getSelectedItems();
        selectedItems.clear();
        selectedBooks.clear();
        for (Integer i : selection) {
            notifyItemChanged(i);
        }
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    @NonNull
    @Override
    public BookFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BookFileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.book_row_large, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BookFileViewHolder holder, int position) {
        holder.bind(mBooks.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }


    /**
     * The value returned by onItemLongClicked becomes the result of the long click; true consumes
     * it.
     */
    public interface OnBookSelectedListener {
        void onItemClicked(int bookId, int position);

        boolean onItemLongClicked(int bookId, int position);
    }

    class BookFileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        Book mBook;
        final TextView bookTitleTv;
        final TextView bookCoverTitleTv;
        public final ImageView bookCoverImage;
        final ImageView bookCoverHolderImage;
        final View progressBar;
        final TextView bookAuthorTv;
        final TextView sizeTv;
        final RatingBar bookRating;
        final TextView bookPrice;
        final TextView bookRetailPrice;
        final ProgressBar rowProgress;

        View selectedOverlay;
        View selectedOverlayCover;
        final DatabaseManager dbManager;

        public BookFileViewHolder(View view) {

            super(view);
            bookTitleTv = view.findViewById(R.id.book_list_titleTextView);
            bookCoverTitleTv = view.findViewById(R.id.bookCoverHolderTitle);
            bookCoverImage = view.findViewById(R.id.bookCover);
            bookCoverHolderImage = view.findViewById(R.id.bookCoverHolder);
            progressBar = view.findViewById(R.id.bookCoverHolderProgress);
            bookAuthorTv = view.findViewById(R.id.book_list_authorTextView);
            sizeTv = view.findViewById(R.id.book_grid_size);
            bookRating = view.findViewById(R.id.ratingBar);
            bookPrice = view.findViewById(R.id.price_textView);
            bookRetailPrice = view.findViewById(R.id.price_retail_textView);
            rowProgress = view.findViewById(R.id.row_progress);
            selectedOverlay = view.findViewById(R.id.selected_overlay);
            selectedOverlayCover = view.findViewById(R.id.selected_overlay_cover);
            dbManager = DatabaseManager.getInstance(mContext);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);


        }

        /**
         * Resets the cover title, placeholder and progress to visible, because holders are
         * recycled and a previous successful load hid them in setCoverPath's callback.
         */
        void bind(Book book, int position) {
            mBook = book;
            bookCoverTitleTv.setVisibility(View.VISIBLE);
            bookCoverImage.setVisibility(View.VISIBLE);
            bookCoverHolderImage.setVisibility(View.VISIBLE);
            bookAuthorTv.setVisibility(View.VISIBLE);
            sizeTv.setVisibility(View.VISIBLE);
            if (rowProgress != null) rowProgress.setVisibility(View.GONE);
            bookTitleTv.setText(book.getTitle());
            bookAuthorTv.setText(book.getAuthor());
            sizeTv.setText(getSize(book));
            bookCoverTitleTv.setText(book.getTitle());
            bookCoverTitleTv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            bookCoverHolderImage.setVisibility(View.VISIBLE);

            bookRating.setRating((float) book.rate);


            String coverPath = book.getCoverPath();
            // Cancelling stops a pending load for the previous book from landing in this recycled
            // row; with no cover path, the image stays empty and the placeholder and title stay
            // visible.
            Picasso.get().cancelRequest(bookCoverImage);
            bookCoverImage.setImageDrawable(null);

            if (coverPath != null && !coverPath.isEmpty()) {
                setCoverPath(book, coverPath);
            }

            if (bookTitleTv instanceof AutoResizeTextView) {
                ((AutoResizeTextView) bookTitleTv).resizeText();
            }

            if (bookAuthorTv instanceof AutoResizeTextView) {
                ((AutoResizeTextView) bookAuthorTv).resizeText();
            }

                    // Price views are hidden on every bind, so these rows never show a price.
                    bookPrice.setVisibility(View.GONE);
                    bookRetailPrice.setVisibility(View.GONE);

            // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is
            // selected.
            selectedOverlay.setVisibility(
                    isSelected(position) ? View.VISIBLE : View.INVISIBLE
            );


            selectedOverlayCover.setVisibility(
                    isSelected(position) ? View.VISIBLE : View.INVISIBLE
            );


        }



        /**
         * The placeholder tint is picked by book id modulo the palette length, so id 7 with 5
         * colors uses index 2. Paths not starting with "http" are loaded as local files; all
         * others are loaded as URLs. On success, the title, progress and placeholder are hidden so
         * the cover shows. On error, only the progress is hidden, leaving the tinted placeholder
         * with its title.
         */
        private void setCoverPath(Book book, String coverPath) {

            bookCoverTitleTv.setText(book.getTitle());
            bookCoverHolderImage.setColorFilter(
                    CoverUtil.sTintColors[
                            book.getBookId() % CoverUtil.sTintColors.length]);
            bookCoverTitleTv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            bookCoverHolderImage.setVisibility(View.VISIBLE);

            int radius = (int) mContext.getResources().getDimension(R.dimen.main_books_cover_radius);

            if (!coverPath.startsWith("http")) {
                // load from a local file
                final File file = new File(coverPath);
                // When the file does not exist, no load starts, and the progress view set visible
                // above stays visible.
                if (file.exists()) {
                    Picasso.get()
                            .load(file)
                            .transform(new RounderTransformer(radius))
                            .into(bookCoverImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    bookCoverTitleTv.setVisibility(View.INVISIBLE);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    bookCoverHolderImage.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            });

                }
            } else {

                if (book.getCoverPath() != null && !book.getCoverPath().isEmpty()) {
                    Picasso.get()
                            .load(book.getCoverPath())
                            .noFade()
                            .transform(new RoundedCornersTransformation(8, 0))
                            .into(bookCoverImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    bookCoverTitleTv.setVisibility(View.INVISIBLE);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    bookCoverHolderImage.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            });
                }
            }
        }

        /**
         * A retail price that is not above the price is hidden; otherwise it is shown struck
         * through. A price of 0 shows the free string in green and hides the retail price. Any
         * other price is rendered from HTML font markup, and the retail price is formatted with
         * two decimals, so 12.5 shows as 12.50 in the default locale.
         */
        private void setPrice(Book book) {
            bookPrice.setVisibility(View.VISIBLE);
            bookRetailPrice.setVisibility(View.VISIBLE);

            bookRetailPrice.setPaintFlags(bookRetailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            if (book.price >= book.retail_price) {
                bookRetailPrice.setVisibility(View.INVISIBLE);
            } else {
                bookRetailPrice.setVisibility(View.VISIBLE);
            }

            if (book.price == 0) {
                bookPrice.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_green));
                bookRetailPrice.setVisibility(View.INVISIBLE);
                bookPrice.setText(mContext.getString(R.string.free));
                bookPrice.setText(mContext.getResources().getString(R.string.free));

            } else {
                String priceText = "<font color=#9A181B size=16>" + book.price + "</font>" +
                        "<font color=#808080 size=8>" + " " + "ر.س" + " " + "</font> ";

                bookPrice.setText(
                        HtmlCompat.fromHtml(priceText, HtmlCompat.FROM_HTML_MODE_LEGACY));
                bookRetailPrice.setText(
                        String.format(Locale.getDefault(), "%1$1.2f ر.س", book.retail_price));

            }
        }

        /**
         * Bytes divided by 1024 give KB; below 1000 KB the value is truncated to whole KB, so
         * 512000 bytes gives "500 KB". Otherwise it is shown in MB with two decimals: 1536000
         * bytes is 1500 KB, which gives "1.46 MB", and 1010 KB already shows as "0.99 MB".
         */
        private String getSize(Book book) {
            float sizeKB = (float) book.getSize() / 1024;
            if (sizeKB < 1000) {
                return String.format(Locale.getDefault(), "%d KB", (int) sizeKB);
            } else {
                float sizeMB = sizeKB / 1024;
                return String.format(Locale.getDefault(), "%.2f MB", sizeMB);
            }
        }

        @Override
        public void onClick(View v) {
            // mBook is the book set by the latest bind, and getLayoutPosition gives the row's
            // position as currently laid out.
            onBookSelectedListener.onItemClicked(mBook.getBookId(), getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            return onBookSelectedListener.onItemLongClicked(mBook.getBookId(), getLayoutPosition());
        }

        /**
         * A Picasso target that puts the loaded bitmap into the enclosing holder's bookCoverImage
         * and then saves it through CoverUtil.saveToFile for this book; a failure is only logged.
         */
        private class CoverTarget implements Target {
            ImageView image;
            Book book;

            public CoverTarget(ImageView image, Book book) {
                this.image = image;
                this.book = book;
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                bookCoverImage.setImageBitmap(bitmap);
                CoverUtil.saveToFile(book, bitmap, mContext);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.e(TAG, "onBitmapFailed: called");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public int hashCode() {
                // Targets for books with the same MD5 string hash equally, and a null MD5 hashes
                // to 0.
                return book.getBookMd5() == null ? 0 : book.getBookMd5().hashCode();
            }


        }
    }
}
