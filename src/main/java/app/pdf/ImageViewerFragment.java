/*
 * Shows one image in a dialog with a zoomable view and a close button. onCreateView reads the
 * image location and book name from the arguments and hands loadImage to a TaskRunner. Its result
 * callback either shows the bitmap or, on null, shows an error toast and dismisses the dialog.
 * loadImage reads local images from the book archive and fetches http(s) URLs over the network.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.helpers.TaskRunner;
import app.book.BookArchive;

import co.ixtara.reader.R;
import co.ixtara.reader.widgets.TouchImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageViewerFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_view_image, container, false);
        assert v != null;
        // Kept hidden until loading finishes, so no empty frame shows while the image is loaded or
        // before the error toast.
        v.setVisibility(View.INVISIBLE);
        final TouchImageView imageView = v.findViewById(R.id.view_image_touchImageView);
        v.findViewById(R.id.view_image_closeButton).setOnClickListener(clicked -> getDialog().dismiss());
        final String url = getArguments().getString("extra_image_path");
        final String bookName = getArguments().getString("extra_image_text_source");
        new TaskRunner().executeAsync(() -> loadImage(url, bookName), loaded -> {
            Bitmap bitmap = (Bitmap) loaded;
            // The load can finish after the dialog has been closed, and without this check
            // getString and getDialog would run on a detached fragment.
            if (!isAdded()) return;
            v.setVisibility(View.VISIBLE);
            if (bitmap == null) {
                Toast.makeText(getActivity(), getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                getDialog().dismiss();
            } else {
                imageView.setImageBitmap(bitmap);
            }
        });
        return v;
    }

    public final Bitmap loadImage(String url, String bookName) {
        if (url == null) return null;
        Bitmap bitmap = null;
        try {
            // Anything not starting with http is treated as an entry inside the book's archive,
            // with bounds of twice the screen size passed; e.g. on a 1080x1920 display the bounds
            // are 2160x3840.
            if (!url.startsWith("http")) {
                final WindowManager windowManager;
                windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                final Display display = windowManager.getDefaultDisplay();
                final Point point = new Point();
                display.getSize(point);
                bitmap = BookArchive.loadBitmap(bookName, url, point.x * 2, point.y * 2);
            } else {
                try {
                    final URL imageUrl = new URL(url);
                    final HttpURLConnection
                            urlConnection = (HttpURLConnection) imageUrl.openConnection();
                    // The stream is closed by try-with-resources and the connection disconnected
                    // in finally; a network or decode failure leaves bitmap null.
                    try (InputStream is = urlConnection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (Exception ex) {
                    // ignored
                }
            }
        } catch (Exception ex) {
            bitmap = null;
        }

        return bitmap;
    }
}
