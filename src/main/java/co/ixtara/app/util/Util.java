/*
 * Static helpers that keep no state of their own. Some act on a Context or Activity (toasts, the
 * support e-mail chooser, the network check, the keyboard, dp conversion), some work on the
 * download folder under the files dir, and some format or check values (MD5 hex, e-mail pattern,
 * price text, underline). showToast, showSendEmailDialog and hideKeyboard return quietly on a null
 * argument.
 */
package co.ixtara.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import co.ixtara.app.App;
import co.ixtara.app.Filenames;
import co.ixtara.app.R;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Small helpers shared by the screens: toasts, the support e-mail, the book folder, keyboard and
 * formatting.
 */
public class Util {

    /**
     * Two decimals and the riyal suffix, the same format the store cards use.
     */
    private static final String RIYAL_FORMAT = "%1$1.2f ر.س";

    /**
     * The class has only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private Util() {
    }

    public static void showToast(Context context, String message) {
        if (context == null) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets the user pick an e-mail app to write to the support address.
     */
    public static void showSendEmailDialog(Context context) {
        if (context == null) return;
        Intent email = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.support_email)));
        email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.report_problem));
        Intent chooser = Intent.createChooser(email, context.getString(R.string.contact_us));
        // Starting an activity from a context that is not an Activity, such as the application,
        // requires FLAG_ACTIVITY_NEW_TASK; without it, startActivity throws.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * The folder that App creates in the files dir; downloads are written there.
     */
    public static String getIxtaraFolderPath(Context context) {
        // This is plain string concatenation, so IXTARA_FOLDER_NAME has to carry its own leading
        // separator for the result to be a path inside the files dir.
        return context.getFilesDir().getPath() + Filenames.IXTARA_FOLDER_NAME;
    }

    /**
     * Adds up file lengths, recursing into subfolders. A missing folder, a plain file or an
     * unreadable folder counts as 0 because listFiles returns null for it.
     */
    public static long getFolderFilesSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files == null) return 0;
        for (File file : files) {
            size += file.isDirectory() ? getFolderFilesSize(file) : file.length();
        }
        return size;
    }

    /**
     * Removes what is not a book file from the download folder, such as a download that stopped
     * half way.
     */
    public static void filterIxtaraFiles(Context context) {
        File[] files = new File(getIxtaraFolderPath(context)).listFiles();
        if (files == null) return;
        for (File file : files) {
            // Only files directly in the folder are checked, so subfolders and their contents are
            // kept. The extension match is case sensitive.
            if (file.isFile() && !file.getName().endsWith(Filenames.EPUB_FILE_EXTENSION)) {
                file.delete();
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void sendEvent(App app, String category, String action, String label, long value) {
        app.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    public static String generateMD5(String text) {
        // A null text is hashed as the empty string.
        if (text == null) text = "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Sign 1 makes BigInteger read the digest as positive, and %032x puts back the leading
            // zeros that BigInteger drops, so the hash is 32 lowercase hex digits; Locale.US keeps
            // the digits ASCII. When MD5 is unavailable, the text is returned unhashed.
            return String.format(Locale.US, "%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return text;
        }
    }

    public static float getPxFromDp(int dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        // When nothing has focus, the decor view's window token is used, so the keyboard is still
        // hidden.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean emailValidator(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void setPrice(TextView textView, float price, Context context) {
        // Locale.getDefault decides the decimal separator and the digit shapes. For example, 12.5
        // gives "12.50" followed by the suffix in an English locale.
        textView.setText(String.format(Locale.getDefault(), RIYAL_FORMAT, price));
    }

    public static void underLinePressHere(TextView textView) {
        SpannableString content = new SpannableString(textView.getText());
        // The span covers the whole text, so the complete label is underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(content);
    }
}
