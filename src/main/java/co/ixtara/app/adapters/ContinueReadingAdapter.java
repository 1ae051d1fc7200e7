/*
 * Shows books the user has started, each with its cover, a reading or listening progress bar and a
 * text saying how much remains. ContinueReadingListViewHolder extends the downloadable-book holder
 * from CMSAdapter and overrides its progress, completion, id and book hooks. bind stores the Book,
 * loads the cover and computes the remaining text. Tapping a row does one of three things: it asks
 * before opening a large file that is not on the device, shows a toast when a different latest
 * file id is set, or opens the book through OpenBookManager. Callers fill the list through
 * getBooks and then notify the adapter.
 */
package co.ixtara.app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.helpers.OpenBookManager;
import co.ixtara.app.server.CoverUtil;
import co.ixtara.app.util.RounderTransformer;
import co.ixtara.reader.api.BookInfo;
import co.ixtara.reader.api.BookStorage;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContinueReadingAdapter extends RecyclerView.Adapter<ContinueReadingAdapter.ContinueReadingListViewHolder> {

    /**
     * Filled by callers through getBooks; the adapter itself never copies, sorts or changes it.
     */
    private final List<Book> mBooks = new ArrayList<>();
    private final Context mContext;

    ContinueReadingAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public ContinueReadingListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContinueReadingListViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.continue_reading_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ContinueReadingListViewHolder holder, int position) {
        holder.bind(mBooks.get(position));
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    public List<Book> getBooks() {
        return mBooks;
    }

    public class ContinueReadingListViewHolder extends CMSAdapter.DownloadableBooksViewHolder {
        private final ImageView mBookCover;
        private final TextView mRemaining;
        private final ProgressBar mProgress;
        private final ImageView syncedBookIcon;
        private Book book;
        /**
         * Kept as a field because Picasso holds targets only weakly; without this reference the
         * target could be collected before onBitmapLoaded runs.
         */
        private Target mCoverTarget;

        ContinueReadingListViewHolder(View itemView) {
            super(itemView);
            mBookCover = itemView.findViewById(R.id.bookCover);
            mRemaining = itemView.findViewById(R.id.remaining);
            mProgress = itemView.findViewById(R.id.progress_bar);
            syncedBookIcon = itemView.findViewById(R.id.book_human_nurator);

            itemView.setOnClickListener(v -> {
                book.isLocal(mContext);
                // Order matters: the large-file prompt is checked first, then a non-zero latest
                // file id that differs from the current one blocks opening, and only otherwise
                // does the book open at once.
                if (isLargeFile()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
                    builder.setTitle(mContext.getString(R.string.download_book));
                    builder.setMessage(mContext.getString(R.string.download_book_message));
                    // The book opens only from the positive button; the cancel button does
                    // nothing.
                    builder.setPositiveButton(mContext.getString(R.string.ok), (dialog, which) ->
                            OpenBookManager.getsInstance().openBook(mContext, null, book));
                    builder.setNegativeButton(mContext.getString(R.string.cancel), (dialog, which) -> {
                    });
                    builder.show();
                } else if (book.getLatestFileId() != 0 && book.getLatestFileId() != book.getFileId())
                    Toast.makeText(mContext, "الرجاء تحميل الكتاب من على الرف", Toast.LENGTH_SHORT).show();
                else
                    OpenBookManager.getsInstance().openBook(mContext, null, book);
            });
        }

        /**
         * Audio ("mp3") and "sync" books never trigger the prompt, and neither does any book
         * already on the device. Other books do when their size divided by 1024*1024 reaches 5, so
         * a size of 5,242,880 counts as large and 5,242,879 does not.
         */
        private boolean isLargeFile() {
            if (book.getBookFileType().equals("mp3"))
                return false;
            if (book.getBookFileType().equals("sync"))
                return false;
            if (book.isLocal(mContext))
                return false;
            return book.getSize() / (1024 * 1024) >= 5 ? true : false;
        }

        @Override
        public void setDownloadProgress(int percent) {
            // Both views are forced visible because setBookRemaining may have hidden them for a
            // book not on the device.
            mProgress.setVisibility(View.VISIBLE);
            mRemaining.setVisibility(View.VISIBLE);
            mRemaining.setText(String.format(Locale.US, "%s   %d%%",
                    mContext.getString(R.string.please_wait), percent));
            // Only values strictly between 0 and 100 give a determinate bar; 0, 100 or anything
            // outside that range shows the indeterminate animation.
            if (percent > 0 && percent < 100) {
                mProgress.setIndeterminate(false);
                mProgress.setProgress(percent);
                mProgress.setRotation(180);
            } else {
                mProgress.setIndeterminate(true);
            }
        }

        @Override
        public void completeDownload() {
            // Clears the download state and restores the reading progress drawable, then reruns
            // setBookRemaining so the bar and text show the reading position again.
            mProgress.setIndeterminate(false);
            mProgress.setProgress(0);
            mProgress.setProgressDrawable(ContextCompat.getDrawable(mContext,
                    R.drawable.continue_reading_progressbar));
            setBookRemaining(book);
        }

        @Override
        public int getBookId() {
            return book.getBookId();
        }

        @Override
        public Book getBook(String filePath) {
            // Mutates the bound Book in place with the new file path and returns that same
            // instance.
            book.setPath(filePath);
            return book;
        }

        private void setBookRemaining(Book book) {
            // Fraction already read: position 50 of length 200 gives 0.25, and the bar is set to
            // 25.
            float progress = (float) book.getPosition() / book.getLength();
            mProgress.setProgress((int) (progress * 100));
            boolean isAudio = book.getBookFileType().equals("mp3");
            // Books not stored on the device show neither the bar nor the text.
            if (!book.isLocal(mContext)) {
                mRemaining.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                return;
            } else {
                mRemaining.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.VISIBLE);
            }
            BookInfo bookInfo = BookStorage.getBookInfo(mContext, book.getBookId());
            // Text books with a known page count use pages; audio books, and text books whose page
            // count is 0, fall through to the time branch.
            if (!isAudio && bookInfo.getPages() > 0) {
                // Remaining pages are the total minus the pages read, truncated: 200 pages at
                // progress 0.25 gives 200 - 50 = 150.
                int numberOfRemainingPages = bookInfo.getPages() - (int) (bookInfo.getPages() * progress);
                StringBuilder remainingText = numberOfRemainingPages == 0
                        ? new StringBuilder(mContext.getResources().getString(R.string.book_end))
                        : new StringBuilder(mContext.getResources().getString(R.string.remaining)).append(" ")
                        .append(numberOfRemainingPages).append(" ");
                // The end-of-book text takes no page unit
                if (numberOfRemainingPages != 0) {
                    // The unit depends on the count: 1 uses one_page, 2 uses two_pages, 3 to 10
                    // use pages and anything above 10 uses page, so 150 remaining appends page.
                    if (numberOfRemainingPages < 3) {
                        if (numberOfRemainingPages == 1)
                            remainingText.append(mContext.getResources().getString(R.string.one_page));
                        else
                            remainingText.append(mContext.getResources().getString(R.string.two_pages));
                    } else {
                        if (numberOfRemainingPages <= 10)
                            remainingText.append(mContext.getResources().getString(R.string.pages));
                        else
                            remainingText.append(mContext.getResources().getString(R.string.page));
                    }
                }
                mRemaining.setText(remainingText.toString());
            } else {
                // The audio duration is used as whole seconds, truncated from BookInfo's value.
                int lengthInSeconds = (int) bookInfo.getAudioDuration();
                float mediaPosition = (float) book.getPosition();
                float mediaDuration = (float) lengthInSeconds;
                StringBuilder remainingText = new StringBuilder(mContext.getString(R.string.remaining));
                // The multiply and divide cancel out to about the position, so the remaining
                // seconds are duration minus position: 5400 and 1200 give 4200, which is 1 hour
                // and 10 minutes.
                int numberOfRemainingSeconds = lengthInSeconds - (int) (mediaDuration * (mediaPosition / mediaDuration));
                int numberOfRemainingHours = numberOfRemainingSeconds / 3600;
                int numberOfRemainingMinutes = (numberOfRemainingSeconds % 3600) / 60;

                // The hour number is written only when it is non-zero; its unit follows the same
                // split as pages (1, 2, 3 to 10, above 10) using hour, two_hours, hours and hour.
                if (numberOfRemainingHours > 0)
                    remainingText.append(" ").append(numberOfRemainingHours).append(" ");
                if (numberOfRemainingHours >= 3) {
                    if (numberOfRemainingHours <= 10)
                        remainingText.append(mContext.getResources().getString(R.string.hours));
                    else
                        remainingText.append(mContext.getResources().getString(R.string.hour));
                } else if (numberOfRemainingHours != 0) {
                    if (numberOfRemainingHours == 1)
                        remainingText.append(mContext.getResources().getString(R.string.hour));
                    else
                        remainingText.append(mContext.getResources().getString(R.string.two_hours));
                }

                // The "and" joiner appears only when hours and minutes are both shown; 4200
                // seconds gives the remaining label, 1, hour, and, 10, minutes.
                if (numberOfRemainingMinutes > 0) {
                    if (numberOfRemainingHours > 0)
                        remainingText.append(" ").append(mContext.getResources().getString(R.string.and));
                    remainingText.append(" ").append(numberOfRemainingMinutes).append(" ");
                }

                if (numberOfRemainingMinutes >= 3) {
                    if (numberOfRemainingMinutes <= 10)
                        remainingText.append(mContext.getResources().getString(R.string.minutes));
                    else
                        remainingText.append(mContext.getResources().getString(R.string.minute));
                } else if (numberOfRemainingMinutes != 0) {
                    if (numberOfRemainingMinutes == 1)
                        remainingText.append(mContext.getResources().getString(R.string.minute));
                    else
                        remainingText.append(mContext.getResources().getString(R.string.two_minutes));
                }
                // With under 60 seconds left, for example 45, both counts are 0, so only the
                // less-than-one-minute text follows the remaining label.
                if (numberOfRemainingMinutes < 1 && numberOfRemainingHours < 1)
                    remainingText.append(" ").append(mContext.getResources().getString(R.string.less_than_one_minute));
                mRemaining.setText(remainingText.toString());
            }
        }

        void bind(Book book) {
            this.book = book;
            setCover(book);
            setBookRemaining(book);
            // Null when the inflated layout has no view with that id, so the icon is toggled only
            // where it exists.
            if (syncedBookIcon != null) {
                if (book.getBookFileType().equals("sync")
                        || book.getBookFileType().equals("mp3"))
                    syncedBookIcon.setVisibility(View.VISIBLE);
                else
                    syncedBookIcon.setVisibility(View.GONE);
            }
        }

        private void setCover(final Book book) {
            String coverUrl = book.getCoverPath();
            // With no path the cover view keeps whatever image it already had, which in a recycled
            // row may be another book's cover.
            if (coverUrl == null || coverUrl.isEmpty())
                return;
            // Anything not starting with "http" is treated as a local file path and is loaded only
            // if that file exists.
            if (!coverUrl.startsWith("http")) {
                File coverFile = new File(coverUrl);
                if (coverFile.exists())
                    Picasso.get()
                            .load(coverFile)
                            .transform(new RounderTransformer(
                                    ContextCompat.getColor(mContext, R.color.med_grey),
                                    (int) mContext.getResources().getDimension(R.dimen.main_books_cover_radius)))
                            .into(mBookCover);
            } else {
                // Remote covers are rounded with the same color and radius as local ones; when the
                // bitmap arrives it is shown and also written to disk through CoverUtil.
                Picasso.get().load(coverUrl).transform(new RounderTransformer(
                        ContextCompat.getColor(mContext, R.color.med_grey),
                        (int) mContext.getResources().getDimension(R.dimen.main_books_cover_radius)
                )).into(mCoverTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        mBookCover.setImageBitmap(bitmap);
                        CoverUtil.saveToFile(book, bitmap, mContext);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }

                    // toString and hashCode come from the book's MD5, and hashCode is 0 when that
                    // value is null.
                    @Override
                    public String toString() {
                        return book.getBookMd5();
                    }

                    @Override
                    public int hashCode() {
                        return book.getBookMd5() == null ? 0 : book.getBookMd5().hashCode();
                    }
                });
            }
        }
    }
}
