package co.ixtara.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import co.ixtara.app.events.ProfileImageChangedEvent;
import co.ixtara.app.server.BaseServer;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The user's profile picture, kept as a PNG file in the app's files dir. Downloads and saves run
 * one after another on a background thread; overwrite false keeps a picture that is already
 * stored (e.g. one the user cropped), true replaces it. Every change posts a sticky
 * ProfileImageChangedEvent, so a screen that registers later still reloads the picture. A
 * picture is fetched at its address after the server setting (BaseServer.resolve).
 */
public class UserProfilePicture {

    private static final String TAG = "UserProfilePicture";
    private static final String FILE_NAME = "profile_picture.png";

    private static UserProfilePicture sInstance;

    private final File mFile;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final OkHttpClient mClient = new OkHttpClient();
    private Bitmap mBitmap;

    private UserProfilePicture(Context context) {
        mFile = new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
    }

    public static synchronized UserProfilePicture getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserProfilePicture(context);
        }
        return sInstance;
    }

    public synchronized boolean hasPhoto() {
        return mFile.exists();
    }

    /**
     * The stored picture, or null when there is none.
     */
    public synchronized Bitmap getCurrentBitmap() {
        if (mBitmap == null && mFile.exists()) {
            mBitmap = BitmapFactory.decodeFile(mFile.getPath());
        }
        return mBitmap;
    }

    public void downloadProfilePictureAsync(String url, boolean overwrite) {
        mExecutor.execute(() -> {
            if (!overwrite && hasPhoto()) return;
            Request request = new Request.Builder().url(BaseServer.resolve(url)).build();
            try (Response response = mClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return;
                Bitmap bitmap;
                try (InputStream in = response.body().byteStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap != null) store(bitmap);
            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "profile picture download failed: " + url, e);
            }
        });
    }

    public void saveProfilePictureAsync(Bitmap bitmap, boolean overwrite) {
        if (bitmap == null) return;
        mExecutor.execute(() -> {
            if (!overwrite && hasPhoto()) return;
            store(bitmap);
        });
    }

    private void store(Bitmap bitmap) {
        synchronized (this) {
            File tmp = new File(mFile.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, "profile picture not saved", e);
                tmp.delete();
                return;
            }
            if (!tmp.renameTo(mFile)) {
                tmp.delete();
                return;
            }
            mBitmap = bitmap;
        }
        EventBus.getDefault().postSticky(new ProfileImageChangedEvent());
    }

    /**
     * Deletes the stored picture, e.g. on log-out.
     */
    public void clear() {
        synchronized (this) {
            mBitmap = null;
            mFile.delete();
        }
        EventBus.getDefault().postSticky(new ProfileImageChangedEvent());
    }
}
