/*
 * Renders a home-screen widget of up to four book covers. Both the public forceUpdateWidget and
 * onUpdate reach the private overload, which stores the library's books in WidgetSharedPreferences
 * and reads back four image paths and book ids. Each path is decoded as a downscaled bitmap into
 * its slot, and a tap on that cover opens MainActivity with the book id; slots with no usable
 * image are hidden. When fewer than four paths exist, a separate app view that opens MainActivity
 * is shown. getImageDimensions and calculateInSampleSize work together to keep each decoded bitmap
 * near the slot size.
 */
package co.ixtara.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.cursors.BookCursor;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.fragments.LibraryFragment;
import co.ixtara.app.widgets.WidgetSharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class IxtaraWidgetProvider extends AppWidgetProvider {
    /**
     * Image index i is drawn into covers[i], so the book-one image lands in the view named
     * fourth_book; reordering this array changes which view shows which book.
     */
    private static final int[] covers = new int[]{R.id.fourth_book, R.id.third_book, R.id.sec_book, R.id.first_book};
 
    /**
     * Looks up every placed instance of this provider; with no widgets the id array is empty and
     * the overload does nothing. A null context or manager returns silently.
     */
    public static void forceUpdateWidget(Context context){
        if(context == null) return;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if(appWidgetManager == null) return;
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, IxtaraWidgetProvider.class));
        forceUpdateWidget(context, appWidgetIds);
    }

    /**
     * Fills the slots with the library's recent books first; a tapped cover opens that book's
     * details. Updates by component name, so all instances get the same views whatever ids are
     * passed; a null or empty array skips the update.
     */
    private static void forceUpdateWidget(Context context, int[] appWidgetIds) {
        if (appWidgetIds == null) return;
        if (appWidgetIds.length == 0 ) return;
        WidgetSharedPreferences prefs = WidgetSharedPreferences.getInstance(context);
        // The books are stored before the getters below are read, so the paths and ids come from
        // this fresh list.
        prefs.setBooks(getRecentBooks(context));
        ComponentName componentName = new ComponentName(context, IxtaraWidgetProvider.class);
        // One RemoteViews collects the state of all four slots and is pushed for the whole
        // component.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        List<String> imagsList = new ArrayList<>();
        List<Integer> idsList = new ArrayList<>();

        imagsList.add(prefs.getBookOneImage());
        imagsList.add(prefs.getBookTwoImage());
        imagsList.add(prefs.getBookThreeImage());
        imagsList.add(prefs.getBookFourImage());

        idsList.add(prefs.getBookOneId());
        idsList.add(prefs.getBookTwoId());
        idsList.add(prefs.getBookThreeId());
        idsList.add(prefs.getBookFourId());
        int howManyImagesIExist = 0;

        for(int i=0; i<imagsList.size(); i++){
            String imagePath = imagsList.get(i);
            // A missing path hides the slot and pushes the views built so far; the final push at
            // the end sends them again with the rest.
            if(imagePath == null){
                views.setViewVisibility(covers[i], View.GONE);
                AppWidgetManager.getInstance(context).updateAppWidget(componentName, views);
                continue;
            }
            // Counted before decoding, so a path whose bitmap fails to decode still counts toward
            // four.
            howManyImagesIExist++;

            int bookImageHeight;
            int bookImageWidth;
            float density = context.getResources().getDisplayMetrics().density;
            // The slot size, 130 by 180 dp, in pixels; at density 2.0 this is 260 by 360.
            bookImageHeight = (int) (180 * density);
            bookImageWidth = (int) (130 * density);
            BitmapFactory.Options opts = getImageDimensions(imagePath);

            opts.inSampleSize = calculateInSampleSize(opts, bookImageWidth, bookImageHeight);
            opts.inJustDecodeBounds=false;
            // RGB_565 uses two bytes per pixel instead of four and has no alpha, halving bitmap
            // memory.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inDither=true;
            Bitmap mIcon1 = BitmapFactory.decodeFile(imagePath, opts);
            if(mIcon1 == null){
                views.setViewVisibility(covers[i], View.GONE);
                AppWidgetManager.getInstance(context).updateAppWidget(componentName, views);
                continue;
            }
            views.setImageViewBitmap(covers[i], mIcon1);
            views.setViewVisibility(covers[i], View.VISIBLE);
            Intent bookIntent = new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_BOOK, idsList.get(i));
            // The request code differs per slot; PendingIntents whose intents differ only in
            // extras count as the same, so a shared code would let FLAG_UPDATE_CURRENT give every
            // cover the last book id.
            views.setOnClickPendingIntent(covers[i], PendingIntent.getActivity(context, covers[i], bookIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The app view is the way into the app while any cover slot is empty.
        if(howManyImagesIExist != 4) {
            Intent appIntent = new Intent(context, MainActivity.class);
            PendingIntent appPendingIntent =
                    PendingIntent.getActivity(context, R.id.app, appIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.app, appPendingIntent);
            views.setViewVisibility(R.id.app, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.app, View.GONE);
        }
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The overload pushes by component name, so every instance is refreshed, not only the ids
        // passed in.
        forceUpdateWidget(context, appWidgetIds);
    }

    /**
     * The library's books whose cover is stored on the device, most recently read first (the
     * library's default order).
     */
    private static List<Book> getRecentBooks(Context context) {
        List<Book> books = new ArrayList<>();
        BookCursor cursor = DatabaseManager.getInstance(context).getBooks();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Book book = cursor.getBook();
                // Books with no cover path, or whose file is missing, are skipped so every stored
                // path points to an existing file.
                if (book.getCoverPath() != null && new File(book.getCoverPath()).isFile()) {
                    books.add(book);
                }
            }
            cursor.close();
        }
        books.sort(new LibraryFragment.BooksComparator());
        return books;
    }

    private static BitmapFactory.Options getImageDimensions(String resource){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
        // outHeight; if the file can't be decoded, they are set to -1.
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(resource, options);
        return options;
    }

    /**
     * Starts from a third of each side and doubles the sample while both thirds still exceed the
     * target; for a 1200 by 1800 image and a 260 by 360 target, the thirds are 400 by 600, giving
     * 2 and then stopping at 200, so the decode is 600 by 900. Images already within bounds get 1.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if(height > reqHeight || width > reqWidth){
            final int halfHeight = height/3;
            final int halfWidth = width/3;
            while((halfHeight/inSampleSize)>reqHeight && (halfWidth/inSampleSize)>reqWidth){
                inSampleSize *=2;
            }
        }
        return inSampleSize;
    }
}
