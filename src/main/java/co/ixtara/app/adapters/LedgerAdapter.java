/*
 * Shows ledger entries in a RecyclerView. Each entry is drawn as a book-purchase row or a
 * transaction row, chosen by the entry's source type. An optional extra row at the end shows a
 * spinner while more entries load. The caller fills the list returned by getLedgerItems and
 * toggles setCanLoadMore. getItemCount adds the loader row when the flag is on, and
 * getItemViewType types every position past the list as a book, so BookViewHolder.bind(null) draws
 * the spinner. Both holders are inner classes that read the adapter's context and cover radius.
 */
package co.ixtara.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.server.CoverUtil;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultLedgerItem;
import co.ixtara.app.server.data.store.ResultTransaction;
import co.ixtara.app.settings.SettingsManager;
import co.ixtara.app.util.RounderTransformer;
import co.ixtara.app.util.Util;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LedgerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "LedgerAdapter";
    /**
     * Book rows and the loader row share this type, and onCreateViewHolder builds a transaction
     * row for any other type value.
     */
    private static final int VIEW_TYPE_BOOK = 2;
    private static final int VIEW_TYPE_TRANSACTION = 1;

    private final Context mContext;
    /**
     * The adapter owns this list and exposes it through getLedgerItems, so callers add or clear
     * entries in place and then notify the adapter themselves, since nothing here sends change
     * notifications.
     */
    private final List<ResultLedgerItem> mLedgerItems = new ArrayList<>();
    private final int mCoverRadius;
    private final SettingsManager mSettings;
    /**
     * When true, one extra position follows the last entry; it has no item behind it and is bound
     * as the loader row.
     */
    private boolean mCanLoadMore;


    public LedgerAdapter(Context context) {
        mContext = context;
        // Half of the cover_corner_radius dimension in pixels, handed to RounderTransformer for
        // every cover; a 16 px dimension gives 8.
        this.mCoverRadius = mContext.getResources().getDimensionPixelSize(R.dimen.cover_corner_radius) / 2;
        mSettings = SettingsManager.getInstance(mContext);
    }

    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
    }

    public List<ResultLedgerItem> getLedgerItems() {
        return mLedgerItems;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType != VIEW_TYPE_BOOK) {
            return new TransactionViewHolder((LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ledger_transactions_row, parent, false)));
        }else{
            return new BookViewHolder((LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ledger_book_row, parent, false)));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the list size are the loader row and count as books, so with 5
        // entries and load-more on, position 5 gives VIEW_TYPE_BOOK. Otherwise the entry's
        // sourceType decides, compared without regard to case, so "book" and "BOOK" both give a
        // book row.
        return (position >= mLedgerItems.size() ||
                mLedgerItems.get(position).sourceType.equalsIgnoreCase("BOOK")) ? VIEW_TYPE_BOOK : VIEW_TYPE_TRANSACTION;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The transaction branch only runs for positions inside the list, since the loader
        // position is always typed as a book.
        if(getItemViewType(position) != VIEW_TYPE_BOOK) { // TRANSACTION
            ((TransactionViewHolder)holder).bind(mLedgerItems.get(position));
        }else{ // BOOK
            BookViewHolder bookViewHolder = (BookViewHolder) holder;
            // The loader position has no entry, so null tells the holder to show only its row
            // spinner.
            if(position >= mLedgerItems.size()) {
                bookViewHolder.bind(null);
            } else
                bookViewHolder.bind(mLedgerItems.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Example: 20 entries with load-more on gives 21 positions, the last one being the loader
        // row.
        return mLedgerItems.size() + (mCanLoadMore ? 1 : 0);
    }

    public boolean canLoadMore() {
        return mCanLoadMore;
    }

    public class BookViewHolder extends RecyclerView.ViewHolder{
        final View root;
        final TextView idTv;
        final TextView dateTv;
        final TextView bookTitleTv;
        final TextView bookAuthorTv;
        final TextView bookPrice;
        final TextView bookCoverTitleTv;
        final ImageView bookCoverImage;
        final ImageView bookCoverHolderImage;
        final View progressBar;
        final ImageView statusIv;
        final ProgressBar rowProgress;

        public BookViewHolder(@NonNull View itemView) {
            super(itemView);
            this.root = itemView;
            this.idTv = itemView.findViewById(R.id.idTv);
            this.dateTv = itemView.findViewById(R.id.dateTv);
            this.bookTitleTv = itemView.findViewById(R.id.book_list_titleTextView);
            this.bookCoverTitleTv = itemView.findViewById(R.id.bookCoverHolderTitle);
            this.bookCoverImage = itemView.findViewById(R.id.bookCover);
            this.bookCoverHolderImage = itemView.findViewById(R.id.bookCoverHolder);
            this.progressBar = itemView.findViewById(R.id.bookCoverHolderProgress);
            this.bookAuthorTv = itemView.findViewById(R.id.book_list_authorTextView);
            bookPrice = itemView.findViewById(R.id.price_textView);
            statusIv = itemView.findViewById(R.id.status);
            rowProgress = itemView.findViewById(R.id.row_progress);
        }

        /**
         * A holder last used for the loader row had its content hidden, so a real bind makes those
         * views visible again before filling them.
         */
        public void bind(ResultLedgerItem item) {
            if(item == null) {
                clearViewAndShowProgress();
                return;
            }

            idTv.setText(String.valueOf(item.id));
            dateTv.setText(item.created);

            // The cast relies on getItemViewType having matched this entry's sourceType to BOOK.
            final ResultBook resultBook = (ResultBook) item.source;

            bookTitleTv.setVisibility(View.VISIBLE);
            bookCoverTitleTv.setVisibility(View.VISIBLE);
            bookCoverImage.setVisibility(View.VISIBLE);
            bookCoverHolderImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            bookAuthorTv.setVisibility(View.VISIBLE);
            bookPrice.setVisibility(View.VISIBLE);
            rowProgress.setVisibility(View.GONE);

            this.bookTitleTv.setText(resultBook.title);
            // Only the first author is shown; a null or empty authors array leaves the line blank.
            bookAuthorTv.setText((resultBook.authors == null || resultBook.authors.length <= 0) ? "" : resultBook.authors[0].name);
            bookCoverTitleTv.setText(resultBook.title);

            // The placeholder tint is picked by bookId modulo the number of tint colors, so a book
            // gets the same color on every bind; with 6 colors, bookId 14 picks index 2.
            bookCoverHolderImage.setColorFilter(CoverUtil.sTintColors[resultBook.bookId % CoverUtil.sTintColors.length]);
            final String coverUrl = CoverUtil.getCoverUrl(resultBook);
            bookCoverTitleTv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            bookCoverHolderImage.setVisibility(View.VISIBLE);

            Util.setPrice(bookPrice, item.amount, mContext);
            bookPrice.setTextColor(ContextCompat.getColor(mContext, R.color.brand));

            // Status values other than these three set no icon, so the image view keeps what it
            // showed before.
            switch (item.status) {
                case "PENDING":
                    statusIv.setImageResource(R.drawable.pending);
                    break;
                case "COMPLETE":
                    statusIv.setImageResource(R.drawable.complete);
                    break;
                case "FAILED":
                    statusIv.setImageResource(R.drawable.canceled);
                    break;
            }

            // The placeholder title, tinted holder and cover spinner stay visible until Picasso
            // reports back. On success they are hidden so only the rounded cover shows; on error
            // only the spinner goes, and the tinted placeholder with its title remains.
            Picasso.get()
                    .load(coverUrl)
                    .noFade()
                    .transform(new RounderTransformer(mCoverRadius))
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

        /**
         * Prepares the loader row by showing the row-wide spinner and hiding the book content; the
         * id, date and status views are left as they were.
         */
        private void clearViewAndShowProgress() {
            if(rowProgress!= null) rowProgress.setVisibility(View.VISIBLE);
            if(bookTitleTv!= null) bookTitleTv.setVisibility(View.INVISIBLE);
            bookCoverTitleTv.setVisibility(View.INVISIBLE);
            bookCoverImage.setVisibility(View.INVISIBLE);
            bookCoverHolderImage.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            if(bookAuthorTv!= null) bookAuthorTv.setVisibility(View.INVISIBLE);
            bookPrice.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Binds transaction entries, whose source must be a ResultTransaction; the type string picks
     * the payment icon and the status string picks the status icon.
     */
    private class TransactionViewHolder extends RecyclerView.ViewHolder {
        final TextView idTv;
        final TextView dateTv;
        final TextView descTv;
        final TextView priceTv;
        final ImageView typeIv;
        final ImageView statusIv;

        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            idTv = itemView.findViewById(R.id.idTv);
            dateTv = itemView.findViewById(R.id.dateTv);
            descTv = itemView.findViewById(R.id.desc_textView);
            priceTv = itemView.findViewById(R.id.price_textView);
            typeIv = itemView.findViewById(R.id.type_imageView);
            statusIv = itemView.findViewById(R.id.status);
        }

        public void bind(ResultLedgerItem item) {
            final ResultTransaction resultTransaction = (ResultTransaction) item.source;
            idTv.setText(String.valueOf(item.id));
            dateTv.setText(item.created);
            descTv.setText(resultTransaction.description);
            // Type strings not listed here set no icon, leaving the view's previous image.
            switch (resultTransaction.type) {
                case "ITUNES":
                    typeIv.setImageResource(R.drawable.itunes);
                    break;
                case "PAYPAL":
                    typeIv.setImageResource(R.drawable.paypal);
                    break;
                case "REWARD":
                    typeIv.setImageResource(R.drawable.reward);
                    break;
                case "CC":
                    typeIv.setImageResource(R.drawable.card_background);
                    break;
                case "MADA":
                    typeIv.setImageResource(R.drawable.mada);
                    break;
                case "VISA":
                    typeIv.setImageResource(R.drawable.visa);
                    break;
                case "MASTER":
                    typeIv.setImageResource(R.drawable.master_card);
                    break;
                case "GOOGLE_PLAY":
                    typeIv.setImageResource(R.drawable.common_google_signin_btn_icon_light);
                    break;
                case "REVERSAL":
                    typeIv.setImageResource(R.drawable.reversal);
                    break;
                case "COUPON":
                    typeIv.setImageResource(R.drawable.coupon);
                    break;
            }

            switch (item.status) {
                case "PENDING":
                    statusIv.setImageResource(R.drawable.pending);
                    break;
                case "COMPLETE":
                    statusIv.setImageResource(R.drawable.complete);
                    break;
                case "FAILED":
                    statusIv.setImageResource(R.drawable.canceled);
                    break;
            }

            // Amount formatting goes through Util.setPrice as for book rows, and the text takes
            // the brand color.
            Util.setPrice(priceTv, item.amount, mContext);
            priceTv.setTextColor(ContextCompat.getColor(mContext, R.color.brand));
        }
    }
}
