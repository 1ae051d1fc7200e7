/*
 * Opens a downloaded book in the reader without showing any UI of its own. It rebuilds a Book from
 * the "downloadRequest" parcel and the "path" extra, copies the password and access from the
 * request, hands the book to ReaderOpener, then finishes at once.
 */
package co.ixtara.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import co.ixtara.app.database.data.Book;
import co.ixtara.app.fragments.helpers.ReaderOpener;
import co.ixtara.app.services.DownloadRequest;

public class ReaderLauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DownloadRequest request = getIntent().getParcelableExtra("downloadRequest");
        String path = getIntent().getStringExtra("path");
        // A missing "downloadRequest" extra leaves request null and throws here.
        Book book = new Book(getApplicationContext(), path, request.getResultBook());
        book.setPassword(request.getPassword());
        book.setAccess(request.getAccess());
        ReaderOpener opener = new ReaderOpener(this);
        opener.openBook(book);
        finish();
    }
}
