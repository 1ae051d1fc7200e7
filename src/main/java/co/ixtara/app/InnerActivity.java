/*
 * Hosts one of several screens in a single activity, picking the fragment from the integer
 * EXTRA_TYPE extra that the static intent factories set. onCreate inflates the layout, wires the
 * back and options buttons, then adds the chosen fragment to R.id.fragmentContainer only when the
 * container is empty. The options sheet's report action starts a chain: checkPermission leads to
 * takeScreenshot, then saveScreenshot, then sendEmail. onRequestPermissionsResult resumes that
 * chain after a storage permission prompt. Activity results are forwarded to whichever fragment
 * sits in the container.
 */
package co.ixtara.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.ixtara.app.database.data.Book;
import co.ixtara.app.fragments.AboutFragment;
import co.ixtara.app.fragments.ChargeBalanceFragment;
import co.ixtara.app.fragments.DataPreferencesFragment;
import co.ixtara.app.fragments.EndSampleFragment;
import co.ixtara.app.fragments.ReportBottomSheet;
import co.ixtara.app.fragments.SettingsFragment;
import co.ixtara.app.fragments.StorageManagementFragment;
import co.ixtara.app.fragments.SubscriptionDetailsFragment;
import co.ixtara.app.fragments.SubscriptionFragment;
import co.ixtara.app.fragments.stats.StatisticsFragment;
import co.ixtara.app.fragments.store.TopOffFragment;
import co.ixtara.app.util.Util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class InnerActivity extends BaseActivity {

    /**
     * Extra keys read back in onCreate; the literal keys "end_sample", "book_id" and "bundle" used
     * below must stay identical between the factories and the reads.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_BOOK = "book";
    public static final String EXTRA_BOOKFILE_ID = "bookfile_id";

    /**
     * Screen codes carried in EXTRA_TYPE, each matched by one case of the switch in onCreate.
     */
    public static final int TYPE_ABOUT = 3;
    public static final int TYPE_SETTINGS = 4;
    public static final int TYPE_FILE_MANAGEMENT = 5;
    public static final int TYPE_CHARGE_BALANCE = 6;
    public static final int TYPE_SUBSCRIPTION_DETAILS = 7;
    public static final int TYPE_SUBSCRIPTION = 8;
    public static final int TYPE_TOP_UP = 9;

    public static final int TYPE_STATISTICS = 11;

    public static final int TYPE_DATA_PREFERENCES = 13;
    public static final int TYPE_END_SAMPLE = 14;

    public static Intent getSettingsIntent(Context context) {
        return new Intent(context, InnerActivity.class).putExtra(EXTRA_TYPE, TYPE_SETTINGS);
    }

    public static Intent getStatisticsIntent(Context context) {
        return new Intent(context, InnerActivity.class).putExtra(EXTRA_TYPE, TYPE_STATISTICS);
    }

    public static Intent getAboutIntent(Context context) {
        return new Intent(context, InnerActivity.class).putExtra(EXTRA_TYPE, TYPE_ABOUT);
    }

    public static Intent getFileManagementIntent(Context context) {
        return new Intent(context, InnerActivity.class).putExtra(EXTRA_TYPE, TYPE_FILE_MANAGEMENT);
    }

    public static Intent getDataPreferencesFragment(Context context) {
        return new Intent(context, InnerActivity.class).putExtra(EXTRA_TYPE, TYPE_DATA_PREFERENCES);
    }

    public static Intent getChargeBalanceIntent(Context context) {
        return new Intent(context, InnerActivity.class).putExtra(EXTRA_TYPE, TYPE_CHARGE_BALANCE);
    }

    public static Intent getTopUpIntent(Context context) {
        return new Intent(context, InnerActivity.class).putExtra(EXTRA_TYPE, TYPE_TOP_UP);
    }

    public static Intent getSubscriptionDetails(Context context) {
        return new Intent(context, InnerActivity.class).putExtra(EXTRA_TYPE, TYPE_SUBSCRIPTION_DETAILS);
    }

    /**
     * No ids are put here, so onCreate reads -1 for both and skips setIds; only the end-sample
     * flag reaches the fragment.
     */
    public static Intent getSubscriptionIntent(Context context, boolean isEndSample) {
        return new Intent(context, InnerActivity.class)
                .putExtra("end_sample", isEndSample)
                .putExtra(EXTRA_TYPE, TYPE_SUBSCRIPTION);
    }

    /**
     * setIds is applied only when both ids differ from -1, so passing -1 for either drops both;
     * "end_sample" is absent and reads as false.
     */
    public static Intent getSubscriptionIntent(Context context, int bookfileId, int bookId) {
        return new Intent(context, InnerActivity.class)
                .putExtra(EXTRA_BOOKFILE_ID, bookfileId)
                .putExtra("book_id", bookId)
                .putExtra(EXTRA_TYPE, TYPE_SUBSCRIPTION);
    }

    /**
     * The book travels inside a nested Bundle under "bundle", and onCreate unpacks it with
     * getBundleExtra and then getParcelable using the same EXTRA_BOOK key.
     */
    public static Intent getEndSampleIntent(Context context, Book book) {
        Intent intent = new Intent(context, InnerActivity.class);
        Bundle b = new Bundle();
        b.putParcelable(InnerActivity.EXTRA_BOOK, book);
        intent.putExtra("bundle", b);
        return intent.putExtra(EXTRA_TYPE, TYPE_END_SAMPLE);
    }

    /**
     * Writes to the layout's own R.id.title view rather than the default title, and resets its
     * colour to dark grey on every call.
     */
    @Override
    public void setTitle(CharSequence title) {

        TextView t = findViewById(R.id.title);
        t.setText(title);
        t.setTextColor(getResources().getColor(R.color.dark_grey));
    }

    //region Operations
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inner);
        Toolbar toolbar = findViewById(R.id.tool_bar);

        // The options sheet offers two actions: contact goes straight to the shared email dialog,
        // report starts the screenshot-and-email chain.
        findViewById(R.id.options).setOnClickListener(v -> {
            ReportBottomSheet bottomSheet = new ReportBottomSheet();
            bottomSheet.setActionListener(new ReportBottomSheet.ActionListener() {
                @Override
                public void contactUs() {
                    Util.showSendEmailDialog(InnerActivity.this);
                }

                @Override
                public void onReport() {
                    checkPermission();
                }
            });
            bottomSheet.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            bottomSheet.show(getSupportFragmentManager(), "options");
        });

        findViewById(R.id.back).setOnClickListener(v -> {
            // Inside the lambda, super refers to the activity's superclass, so this runs the
            // inherited back handling.
            super.onBackPressed();
        });

        int type = getIntent().getIntExtra(EXTRA_TYPE, -1);
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.fragmentContainer);
        // After recreation the fragment manager has already restored the previous fragment, so
        // returning here avoids stacking a second copy; toolbar visibility is then left as the
        // layout sets it.
        if (f != null) return;

        switch (type) {
            case TYPE_ABOUT:
                f = new AboutFragment();
                toolbar.setVisibility(View.VISIBLE);
                break;

            case TYPE_SETTINGS:
                f = new SettingsFragment();
                toolbar.setVisibility(View.VISIBLE);
                break;

            case TYPE_FILE_MANAGEMENT:
                f = new StorageManagementFragment();
                toolbar.setVisibility(View.VISIBLE);
                break;

            case TYPE_DATA_PREFERENCES:
                f = new DataPreferencesFragment();
                toolbar.setVisibility(View.VISIBLE);
                break;

            case TYPE_CHARGE_BALANCE:
                f = new ChargeBalanceFragment();
                toolbar.setVisibility(View.VISIBLE);
                break;

            case TYPE_TOP_UP:
                f = new TopOffFragment();
                toolbar.setVisibility(View.VISIBLE);
                break;

            case TYPE_SUBSCRIPTION_DETAILS:
                f = new SubscriptionDetailsFragment();
                toolbar.setVisibility(View.VISIBLE);
                break;

            // This case and TYPE_END_SAMPLE hide the toolbar; every other case shows it.
            case TYPE_SUBSCRIPTION:
                toolbar.setVisibility(View.GONE);
                int booFileId = getIntent().getIntExtra(EXTRA_BOOKFILE_ID, -1);
                int bookId = getIntent().getIntExtra("book_id", -1);
                // setShowEndSampleFlag returns the fragment, so the flag is set before the cast
                // and the optional ids below.
                f = new SubscriptionFragment().setShowEndSampleFlag(getIntent().getBooleanExtra("end_sample", false));
                if (booFileId != -1 && bookId != -1)
                    ((SubscriptionFragment) f).setIds(booFileId, bookId);
                break;

            case TYPE_STATISTICS:
                f = new StatisticsFragment();
                toolbar.setVisibility(View.VISIBLE);
                break;

            case TYPE_END_SAMPLE:
                toolbar.setVisibility(View.GONE);
                Book b;
                Bundle bundle = getIntent().getBundleExtra("bundle");
                // The end-sample fragment is created only when the nested bundle is present.
                if (bundle != null) {
                    b = bundle.getParcelable(EXTRA_BOOK);
                    f = new EndSampleFragment().setBook(b);
                }
                break;
        }

        // A newly created fragment has no tag yet, so f.getTag() yields null and the fragment is
        // added untagged.
        fm.beginTransaction().add(R.id.fragmentContainer, f, f.getTag()).commit();
    }
    //endregion

    //region Methods
    @Override
    protected void doCrashlyticsLogs() {
        String TAG = "InnerActivity";
        // Produces one breadcrumb such as "E/InnerActivity" followed directly by the intent's
        // toString, or by "null".
        FirebaseCrashlytics.getInstance().log("E/" + TAG +
                (getIntent() == null ? "null" : getIntent().toString()));
    }
    //endregion


    private static final int REQUEST_CODE_PERMISSION = 112244;
    private static final String TAG = "InnerActivity";

    private void checkPermission() {
        // The permission path runs only below API 29 and only when write access is missing;
        // otherwise control goes straight to the storage-state check.
        if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is to be shown (the user declined before), no permission request is
            // made and the report is sent without a screenshot.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A shown rationale means no new request is made, so the report still goes out,
                // just without a screenshot.
                sendEmail(null);
            } else {
                // The answer arrives in onRequestPermissionsResult under REQUEST_CODE_PERMISSION,
                // which continues with takeScreenshot.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSION);
            }
        } else {
            // Without mounted external storage the screenshot step is skipped and the email is
            // sent bare.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                takeScreenshot();
            } else {
                sendEmail(null);
            }
        }
    }

    private void takeScreenshot() {
        // Captures only the content view, not the status bar; createBitmap copies the drawing
        // cache so the bitmap stays usable after the cache is disabled.
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.setDrawingCacheEnabled(true);
        Bitmap screenshotBitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        File cacheDir;

        // App-specific external pictures directory; mkdirs is attempted only when it is non-null
        // and missing.
        cacheDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (cacheDir != null && !cacheDir.exists()) {
            boolean dirCreated = cacheDir.mkdirs();
            if (!dirCreated) {
                // Directory creation failed, handle the error
                Toast.makeText(this, "Failed to create directory", Toast.LENGTH_SHORT).show();
                // A failed directory creation ends the report here with a toast, and no email is
                // sent.
                return;
            }
        }

        saveScreenshot(screenshotBitmap, cacheDir);
    }

    private void saveScreenshot(Bitmap bitmap, File directory) {
        // A fixed file name means each report overwrites the previous screenshot.
        File screenshotFile = new File(directory, "screenshot.png");
        try {
            FileOutputStream outputStream = new FileOutputStream(screenshotFile);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // The email is sent only after the file is fully written and closed; an IOException
            // shows a toast and sends nothing.
            sendEmail(screenshotFile);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to save screenshot", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendEmail(File attachmentFile) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The intent is typed text/plain even when a PNG stream is attached below.
        sendIntent.setType("text/plain");

        String[] recipients = {getResources().getString(R.string.support_email)};
        sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.report_problem));

        if (attachmentFile != null) {
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie under a path that provider exposes, or getUriForFile throws
            // IllegalArgumentException.
            Uri screenshotUri = FileProvider.getUriForFile(
                    this,
                    "co.ixtara.app.provider",
                    attachmentFile
            );
            sendIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        }

        try {
            // The chooser lists every app that handles ACTION_SEND; having none raises
            // ActivityNotFoundException, which becomes a toast.
            startActivity(Intent.createChooser(sendIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's own request code is handled; an empty grantResults, as on a
        // cancelled prompt, counts as denied.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Resumes the chain after a grant but does not repeat the mounted-storage check
                // done in checkPermission.
                takeScreenshot();
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the hosted fragment so that activities it started can report back to
        // it; with an empty container the result is dropped.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (f != null)
            f.onActivityResult(requestCode, resultCode, data);
    }
}
