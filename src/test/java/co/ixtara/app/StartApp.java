package co.ixtara.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import co.ixtara.reader.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the program: the local API server, then the launcher activity on a fresh install, as a
 * user would, then opens a book of the home feed in the reader. Prints what each screen shows; with -Drobolectric.graphicsMode=NATIVE (x86-64) it
 * also saves each screen as target/screen-*.png.
 * Run: mvn -q test -Dtest=StartApp [-Drobolectric.graphicsMode=NATIVE]
 * (a plain mvn test skips it: the name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.server();
        MainActivity main = AppDriver.startApp();
        AppDriver.idle(3000);
        show("home", main);
        // A book of the home feed opens in the reader as its sample; a tap shows the controls.
        ReaderActivity reader = ReaderTest.openFromHome(main, ReaderTest.BOOK);
        AppDriver.idle(3000);
        ReaderTest.tapText(reader, 3, 4);
        show("reader", reader);
    }

    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + name + ": " + activity.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        dump(root, "  ");
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode")) && root.getWidth() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = "target/screen-" + name + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        }
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            System.out.println(indent + v.getClass().getSimpleName() + (v.getVisibility() == View.GONE ? " (gone)" : " (invisible)"));
            return;
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        String id = "";
        try {
            id = v.getId() != View.NO_ID ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        } catch (RuntimeException e) {
            // a view id made in code has no resource name
        }
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
