package reading;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;

import java.io.File;

/**
 * Small helpers shared by the reader screens: where a book file lives, the toast on screen, and
 * the window inset on the left.
 */
public final class StatusBarUtils {

    /**
     * The toast shown last, so a new one can cancel it first.
     */
    public static Toast lastToast;

    private StatusBarUtils() {
    }

    /**
     * Book files are stored as &lt;filesDir&gt;/&lt;bookId&gt;.ixtara, the name BookStorage lists.
     */
    public static String getBookPath(Context context, int bookId) {
        return new File(context.getFilesDir(), bookId + ".ixtara").getPath();
    }

    /**
     * Width of the system bars or display cutout on the left of the window, 0 when there is none
     * or the window is not attached yet.
     */
    public static float getHorizontalInset(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        if (insets == null) {
            return 0f;
        }
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        return bars.left;
    }
}
