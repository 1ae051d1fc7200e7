/*
 * Searches a document for a query one page at a time on a background thread, starting at startPage
 * and moving by step, which may be negative to search backwards. It stops at the first page with
 * matches, at either end of the document, or on cancellation, and publishes each page number to
 * the progress dialog. On the UI thread a hit becomes SelectionHolder.current and the reader jumps
 * to its page; a miss opens a message dialog.
 */
package co.ixtara.reader.pdf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import co.ixtara.reader.R;

import com.artifex.mupdf.fitz.Quad;

import viewer.PdfDocument;
import viewer.SearchController;
import viewer.SearchProgressDialog;
import viewer.SelectionHolder;
import viewer.ShowProgressRunnable;

/**
 * AsyncTask for full-text search -- searches page by page with progress dialog.
 */
public final class SearchTask extends AsyncTask<Void, Integer, SelectionHolder> {
    public final SearchController owner;
    public final int startPage;
    public final String query;
    /**
     * Page increment per iteration. Zero would search startPage repeatedly until the task is
     * cancelled.
     */
    public final int step;
    public final SearchProgressDialog progressDialog;

    public SearchTask(SearchController owner, int startPage, String query, int step, SearchProgressDialog progressDialog) {
        this.owner = owner;
        this.startPage = startPage;
        this.query = query;
        this.step = step;
        this.progressDialog = progressDialog;
    }

    @Override
    public final SelectionHolder doInBackground(Void ... params) {
        SelectionHolder result;
        int page = startPage;
        while (true) {
            Quad[][] results;
            block2 : {
                result = null;
                // A plain break leaves the whole loop with result null, which ends the search at
                // the bounds or on cancel. break block2 only skips ahead to the next page.
                if (page < 0) break;
                if (page >= owner.document.pageCount) break;
                if (this.isCancelled()) break;
                this.publishProgress(page);
                PdfDocument doc = owner.document;
                String text = query;
                // Moving to the page and searching it under one lock keeps other threads from
                // changing the document's current page in between.
                synchronized (doc) {
                    doc.gotoPage(page);
                    results = doc.currentPage.search(text);
                }
                if (results == null || results.length <= 0) break block2;
                result = new SelectionHolder(query, page, results);
            }
            if (result == null) {
                page += step;
                continue;
            }
            break;
        }
        return result;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        owner.view.postDelayed(new ShowProgressRunnable(this), 200L);
    }

    @Override
    public final void onProgressUpdate(Integer ... values) {
        progressDialog.setProgress(values[0].intValue());
    }

    @Override
    public final void onPostExecute(SelectionHolder found) {
        SelectionHolder result = (SelectionHolder)found;
        progressDialog.cancel();
        if (result != null) {
            SelectionHolder.current = result;
            owner.activity.readerView.goToPage(result.page);
            owner.activity.readerView.clearHighlights();
        } else {
            // A non-null current selection means an earlier search found a match, so the message
            // says no further occurrences rather than text not found.
            int messageId = SelectionHolder.current == null ? R.string.text_not_found : R.string.no_further_occurrences_found;
            owner.dialogBuilder.setTitle(messageId);
            AlertDialog alert = owner.dialogBuilder.create();
            alert.setButton(DialogInterface.BUTTON_POSITIVE, (CharSequence)owner.context.getString(R.string.dismiss), (DialogInterface.OnClickListener)null);
            alert.show();
        }
    }

    @Override
    public final void onCancelled() {
        progressDialog.cancel();
    }
}
