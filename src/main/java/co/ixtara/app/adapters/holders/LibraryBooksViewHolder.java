/*
 * Shows one library book as a RecyclerView row and lets the user act on it. bind stores the book,
 * fills in the title, author and cover, and writes a status line. The status line gives the audio
 * time or page count, what remains, and when the book was last opened. The options popup reads
 * that stored book and hands the chosen action to the OptionsItemsListener. setDownloadProgress
 * switches the row into download mode, and isDownloading reports that mode by checking whether the
 * download bar is visible.
 */
package co.ixtara.app.adapters.holders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.server.CoverUtil;
import co.ixtara.app.swipeitem.DotsProgressBar;
import co.ixtara.app.swipeitem.OptionsItemsListener;
import co.ixtara.app.util.RounderTransformer;
import co.ixtara.reader.api.BookInfo;
import co.ixtara.reader.api.BookStorage;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Locale;

public class LibraryBooksViewHolder extends RecyclerView.ViewHolder {

   private static final String TAG = "LibraryBooksViewHolder";

   private final TextView titleTv;
   private final TextView mBookStatus;
   private final TextView subtitleTv;
   private final ImageView bookCoverImage;
   private final ProgressBar downloadProgress;
   private final DotsProgressBar readingProgress;

   private final Context mContext;
   /**
    * A value of -1 means the row is not inside a shelf, so the menu offers "add to shelf" instead
    * of "remove from shelf".
    */
   private final int mShelfId;
   private final OptionsItemsListener mOptionsItemsListener;
   private final int coverRadius;
   /**
    * Null until bind runs, and optionsBtnClicked dereferences it, so bind must come before any
    * menu click.
    */
   private Book mBook;
   private CoverTarget mCoverTarget;

   public LibraryBooksViewHolder(final Context context, final View itemView,
                                 final OptionsItemsListener listener, int shelfId) {
      super(itemView);
      // The holder is marked not recyclable, so RecyclerView does not reuse it for another
      // position and the cover target and view states stay with one book.
      setIsRecyclable(false);
      this.mContext = context;
      this.mShelfId = shelfId;
      coverRadius = (int) context.getResources().getDimension(R.dimen.main_books_cover_radius);
      mOptionsItemsListener = listener;
      titleTv = itemView.findViewById(R.id.book_list_titleTextView);
      mBookStatus = itemView.findViewById(R.id.book_status);
      subtitleTv = itemView.findViewById(R.id.book_list_subtitleTextView);
      bookCoverImage = itemView.findViewById(R.id.bookCover);
      downloadProgress = itemView.findViewById(R.id.download_book_progressBar);
      readingProgress = itemView.findViewById(R.id.book_list_dotsProgressBar);
      // This placeholder stays in place whenever the cover path is empty, the local file is
      // missing or the remote load fails.
      bookCoverImage.setImageDrawable(context.getResources().getDrawable(R.drawable.cover_holder_vector));
      ImageView optionsIcon = itemView.findViewById(R.id.options_icon);
      optionsIcon.setOnClickListener(v -> optionsBtnClicked(optionsIcon));
   }

   private void optionsBtnClicked(ImageView view) {
      PopupMenu menu = new PopupMenu(mContext, view);
      menu.inflate(R.menu.menu_user_book);
      // The download entry is shown only for books that are not yet stored locally.
      menu.getMenu().findItem(R.id.download).setVisible(!mBook.isLocal(mContext));
      menu.getMenu().findItem(R.id.remove_from_shelf).setVisible(mShelfId != -1);
      menu.getMenu().findItem(R.id.add_to_shelf).setVisible(mShelfId == -1);
      // Each known item id calls one listener method and returns true to mark the click as
      // handled; any other id returns false.
      menu.setOnMenuItemClickListener(item -> {
         int i = item.getItemId();
         if (i == R.id.delete) {
            // The flag passed here is true while the download bar is visible, that is, after
            // setDownloadProgress and before the next bind.
            mOptionsItemsListener.onDeleteBook(mBook, isDownloading());
            return true;
         } else if (i == R.id.details) {
            mOptionsItemsListener.onOpenDetails(mBook);
            return true;
         } else if (i == R.id.add_to_shelf) {
            mOptionsItemsListener.onAddToShelf(mBook);
            return true;
         } else if (i == R.id.remove_from_shelf) {
            mOptionsItemsListener.onRemoveShelf(mBook);
            return true;
         } else if (i == R.id.download) {
            mOptionsItemsListener.onDownload(mBook);
            return true;
         }
         return false;
      });
      menu.show();
   }

   public void bind(Book book) {
      mBook = book;
      titleTv.setText(book.getTitle());
      subtitleTv.setText(book.getAuthor());
      // Hiding the bar on every bind resets isDownloading to false until setDownloadProgress runs
      // again.
      downloadProgress.setVisibility(View.GONE);
      String cover = book.getCoverPath();

      if (cover != null && !(cover.isEmpty())) {
         setCoverPath(book, cover);
      }
      setBookStatus(book);
   }

   private void setBookStatus(Book book) {
      // Float division, so a length of zero gives NaN or Infinity and does not throw; for example,
      // position 150 and length 600 give 0.25.
      float percent = (float) book.getPosition() / book.getLength();
      readingProgress.setProgress(percent);
      // equals is called on the returned file type, so that type must not be null.
      boolean isAudioBook = book.getBookFileType().equals("mp3");

      // For books that are not local only the status text is hidden; the reading-progress
      // visibility is left as it was.
      if (!book.isLocal(mContext)) {
         mBookStatus.setVisibility(View.GONE);
      } else {
         mBookStatus.setVisibility(View.VISIBLE);
         readingProgress.setVisibility(View.VISIBLE);
         BookInfo bookInfo = BookStorage.getBookInfo(mContext, book.getBookId());

         // The time-based text is used for mp3 files and for any book whose stored info reports no
         // pages.
         if (isAudioBook || !(bookInfo.getPages() > 0)) {
               StringBuilder remaining = new StringBuilder(mContext.getString(R.string.remaining));
               int audioDuration = (int) bookInfo.getAudioDuration();
               // This works out to the position truncated to whole seconds. With a duration of 0,
               // the product is NaN and casts to 0, so the remaining time becomes 0 and the text
               // reads as less than one minute.
               int passedSeconds = (int) (audioDuration * ((float) book.getPosition()/audioDuration));
               int remainingSeconds = audioDuration - passedSeconds;
               // Leftover seconds are dropped; for example, 3725 remaining seconds give 1 hour and
               // 2 minutes.
               int remainingHours = remainingSeconds / 3600;
               int remainingMins = (remainingSeconds % 3600) / 60;

               if (remainingHours > 0) {
                  remaining.append(remainingHours);
                  remaining.append(" ");
               }

               // The unit word is chosen by count: 1 uses hour, 2 uses two_hours, 3 to 10 use
               // hours, and more than 10 use hour. Minutes, pages and days follow the same scheme.
               if (remainingHours >= 3) {
                  String hoursString = remainingHours <= 10 ? mContext.getResources().
                          getString(R.string.hours) : mContext.getResources().getString(R.string.hour);
                  remaining.append(hoursString);
               } else if (remainingHours != 0) {
                  String hoursString = remainingHours == 1 ? mContext.getResources().getString(R.string.hour)
                     : mContext.getResources().getString(R.string.two_hours);
                  remaining.append(hoursString);
               }
               if (remainingMins > 0) {
                  if (remainingHours > 0) {
                     remaining.append(" ").append(mContext.getResources().getString(R.string.and));
                  }
                  remaining.append(" ").append(remainingMins).append(" ");

               }
               if (remainingMins >= 3) {
                  String minsString = remainingMins <= 10 ? mContext.getResources().
                          getString(R.string.minutes) : mContext.getResources().getString(R.string.minute);
                  remaining.append(minsString);
               } else if (remainingMins != 0) {
                  String minsString = remainingMins == 1 ? mContext.getResources().getString(R.string.minute)
                          : mContext.getResources().getString(R.string.two_minutes);
                  remaining.append(minsString);
               }

               // When both hours and minutes are 0, nothing has been appended after the prefix, so
               // this adds the less-than-a-minute wording.
               if (remainingMins < 1 && remainingHours < 1) {
                  remaining.append(" ");
                  remaining.append(mContext.getResources().getString(R.string.less_than_one_minute));
               }

               // Built the same way from the full duration. It starts with a space, and unlike the
               // remaining text it adds no extra space before the less-than-a-minute wording.
               StringBuilder duration = new StringBuilder(" ");
               int totalDurationSeconds = (int) bookInfo.getAudioDuration();
               int durationHours = totalDurationSeconds / 3600;
               int durationMins = (totalDurationSeconds % 3600) / 60;

               if (durationHours > 0) {
                  duration.append(durationHours);
                  duration.append(" ");
               }

               if (durationHours >= 3) {
                  String hoursString = durationHours <= 10 ? mContext.getResources().
                          getString(R.string.hours) : mContext.getResources().getString(R.string.hour);
                  duration.append(hoursString);
               } else if (durationHours != 0) {
                  String hoursString = durationHours == 1 ? mContext.getResources().getString(R.string.hour)
                          : mContext.getResources().getString(R.string.two_hours);
                  duration.append(hoursString);
               }

               if (durationMins > 0) {
                  if (durationHours > 0) {
                     duration.append(" ").append(mContext.getResources().getString(R.string.and));
                  }
                  duration.append(" ").append(durationMins).append(" ");
               }

               if (durationMins >= 3) {
                  String minsString = durationMins <= 10 ? mContext.getResources().
                          getString(R.string.minutes) : mContext.getResources().getString(R.string.minute);
                  duration.append(minsString);
               } else if (durationMins != 0) {
                  String minsString = durationMins == 1 ? mContext.getResources().getString(R.string.minute)
                          : mContext.getResources().getString(R.string.two_minutes);
                  duration.append(minsString);
               }

               if (durationMins < 1 && durationHours < 1) {
                  duration.append(mContext.getResources().getString(R.string.less_than_one_minute));
               }

               // Within this branch, pages > 0 holds only for mp3 books. Those show total
               // duration, then a bar, then the remaining time; all others show just the remaining
               // time.
               if (bookInfo.getPages() > 0) {
                  mBookStatus.setText(duration.toString());
                  mBookStatus.append(" ");
                  mBookStatus.append("|");
                  mBookStatus.append(" ");
                  mBookStatus.append(remaining.toString());
               } else {
                  mBookStatus.setText(remaining.toString());
               }

               // Both audio layouts end with a single-spaced bar followed by the last-opened text.
               mBookStatus.append(" ");
               mBookStatus.append("|");
               mBookStatus.append(" ");
               mBookStatus.append(getLastOpenedDateText(book.getLastOpened()));

         } else {
            // The page count is followed by its unit word: 1 uses one_page, 2 uses two_pages, 3 to
            // 10 use pages, and more than 10 use page.
            int pages = bookInfo.getPages();
            StringBuilder duration = new StringBuilder(String.valueOf(pages)).append(" ").
                    append(pages == 1 ? mContext.getResources().getString(R.string.one_page)
                            : pages == 2 ? mContext.getResources().getString(R.string.two_pages)
                            : pages <= 10 ? mContext.getResources().getString(R.string.pages)
							: mContext.getResources().getString(R.string.page));
            // The read share is truncated before subtracting. For example, 200 pages at 0.25 leave
            // 150, and 1.0 leaves 0, which shows book_end. A NaN percent casts to 0, so every page
            // counts as remaining.
            int rem = bookInfo.getPages() - (int) ((bookInfo.getPages()) * percent);

            String remainingPages;

            StringBuilder remPages;

            if (rem == 0) {
               remPages = new StringBuilder(mContext.getResources().getString(R.string.book_end));
            } else {
               remPages = new StringBuilder(mContext.getResources().getString(R.string.remaining));
               remPages.append(" ").append(rem).append(" ");
               if (rem >= 3)
                  remPages.append(rem <= 10 ? mContext.getResources().getString(R.string.pages)
                          : mContext.getResources().getString(R.string.page));
               else {
                  remainingPages = rem == 1 ? mContext.getResources().getString(R.string.one_page)
                          : mContext.getResources().getString(R.string.two_pages);
                  remPages.append(remainingPages);
               }
            }
            // Here the bar is appended as " | " between two extra spaces, so it comes out wider
            // than the bar in the audio layout.
            mBookStatus.setText(duration.toString());
            mBookStatus.append(" ");
            mBookStatus.append(" | ");
            mBookStatus.append(" ");
            mBookStatus.append(remPages.toString());
            mBookStatus.append(" ");
            mBookStatus.append(" | ");
            mBookStatus.append(" ");
            mBookStatus.append(getLastOpenedDateText(book.getLastOpened()));
         }
      }
   }

   private void setCoverPath(Book book, String coverPath) {
      // Any path that does not start with "http", including relative paths, is loaded as a local
      // file, and only if that file exists.
      if (!coverPath.startsWith("http")) {
         File file = new File(coverPath);
         if (file.exists())
            Picasso.get().load(file).transform(new RounderTransformer(coverRadius)).into(bookCoverImage);
      } else {
         // Remote covers go through CoverTarget, which shows the bitmap and hands it to
         // CoverUtil.saveToFile. Picasso holds targets weakly, so the holder keeps it.
         mCoverTarget = new CoverTarget(bookCoverImage, book);
         Picasso.get().load(coverPath).transform(new RounderTransformer(coverRadius)).into(mCoverTarget);
      }
   }

   /**
    * The timestamp is in seconds, to match currentTimeMillis / 1000. A value of 0 means the book
    * has never been opened.
    */
   private String getLastOpenedDateText(int timestamp) {
      if (timestamp == 0)
         return mContext.getString(R.string.book_not_opened);
      long currentTimeStamp = System.currentTimeMillis() / 1000;
      int continuance = (int) (currentTimeStamp - timestamp);

      // Whole days are counted by truncation; for example, 200000 seconds since the last opening
      // give 2 days.
      int days = continuance / 60 / 60 / 24;

      // From 3 to 10 days the text uses multi_days; from 11 days up it uses day. The switch below
      // handles the remaining 0, 1 and 2.
      if (days >= 3 && days <= 10)
         return mContext.getString(R.string.last_opened_text)
                 + "  " + days + "  " + mContext.getString(R.string.multi_days);

      if (days >= 11)
         return mContext.getString(R.string.last_opened_text) + "  " + days + "  " +
                 mContext.getString(R.string.day);

      // A timestamp in the future gives negative days, which are clamped to 0 and shown as today.
      switch (Math.max(days, 0)) {
         case 0:
            return mContext.getString(R.string.today_last_opened_text) + "  " + mContext.getString(R.string.today);
         case 1:
            return mContext.getString(R.string.last_opened_text) + "  " + mContext.getString(R.string.day);
         case 2:
            return mContext.getString(R.string.last_opened_text) + "  " + mContext.getString(R.string.tow_days);
         default:
            return null;
      }
   }

   public Book getBook() {
      return mBook;
   }

   /**
    * Each call shows the bar and the status text. The status reads the please_wait string, then
    * the percent, formatted with Locale.US so the digits stay Western.
    */
   public void setDownloadProgress(int progress) {
      downloadProgress.setVisibility(View.VISIBLE);
      mBookStatus.setVisibility(View.VISIBLE);
      mBookStatus.setText(String.format(Locale.US, "%s   %d%%", mContext.getString(R.string.please_wait), progress));
      // Only values from 1 to 99 show a determinate bar. That bar is rotated 180 degrees and
      // tinted with the brand color; 0, 100 and any value outside that range show an indeterminate
      // bar.
      if (progress > 0 && progress < 100) {
         downloadProgress.setIndeterminate(false);
         downloadProgress.setProgress(progress);
         downloadProgress.setRotation(180);
         if (downloadProgress.getProgressDrawable() != null)
            downloadProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.brand),
                    PorterDuff.Mode.SRC_IN);
      } else
         downloadProgress.setIndeterminate(true);
   }

   /**
    * The visibility of the download bar is the only record of download state: it is set by
    * setDownloadProgress and cleared by bind.
    */
   public boolean isDownloading() {
      return downloadProgress != null && downloadProgress.getVisibility() == View.VISIBLE;
   }

   /**
    * Created for each remote cover load. The image it receives is the holder's own cover view,
    * which onBitmapLoaded sets through the outer field.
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
         // The loaded bitmap is shown and also passed to CoverUtil.saveToFile together with its
         // book.
         CoverUtil.saveToFile(book, bitmap, mContext);
      }

      @Override
      public void onBitmapFailed(Exception e, Drawable errorDrawable) {
         // On failure the error is only logged, so the placeholder cover stays.
         Log.e(TAG, "onBitmapFailed: called");
      }

      @Override
      public void onPrepareLoad(Drawable placeHolderDrawable) {

      }

      /**
       * Targets for the same book md5 share a hash value, and 0 is used when there is no md5.
       * equals is not overridden, so equality is still by identity.
       */
      @Override
      public int hashCode() {
         return book.getBookMd5() != null ? book.getBookMd5().hashCode() : 0;
      }
   }

}
