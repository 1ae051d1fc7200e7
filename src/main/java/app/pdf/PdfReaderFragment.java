/*
 * Shows an encrypted book's PDF page by page and keeps a list of per-page bookmarks and notes in
 * step with a ReaderListener. onCreateView registers the contents launcher and calls
 * setupActionBar. That hands openDocument to the loader, and onDocumentLoaded receives its result:
 * the book entry is decrypted into a cache file and opened as a PdfDocument, the file is deleted,
 * and the page view is shown at currentPage. Menu items, the note dialog and the delete dialog all
 * edit the shared marks list, pass it to the listener and invalidate the options menu, so
 * onPrepareOptionsMenu redraws the bookmark icon for currentPage. A page number maps to an adapter
 * position as pageCount minus the page.
 */
package app.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.book.BookArchive;
import app.reader.controls.ControlsListener;
import app.reader.controls.ReaderControlsController;
import render.PageAdapter;
import render.PdfDocument;
import co.ixtara.app.helpers.TaskRunner;

import reading.StatusBarUtils;

import co.ixtara.reader.R;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderListener;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class PdfReaderFragment extends BaseReaderFragment implements ControlsListener {
    public static final int NONE = 0;
    /**
     * Pairs openDocument as the producing step with onDocumentLoaded as the consumer;
     * setupActionBar starts it.
     */
    public final TaskRunner loader = new TaskRunner();
    /**
     * Passed to BookArchive.setKey right before the book entry is decrypted.
     */
    public final String key;

    /**
     * Path of the book archive; it is also handed to TabsActivity for the contents screen.
     */
    public final String archivePath;

    /**
     * Set the first time the controls become visible, so onControlsVisibilityChanged does its work
     * once.
     */
    public boolean layoutDone = false;
    public View rootView;

    /**
     * Page the reader is on, as reported to the listener and matched against each mark's
     * getFromOffset; the view position is pageCount minus this value.
     */
    public int currentPage;

    public ReaderControlsController controller;
    /**
     * Decrypted copy of the PDF in the cache directory; each path through onDocumentLoaded deletes
     * it when it exists.
     */
    public File tempFile;
    public FrameLayout container;
    public ReaderViewCallbacks pageView;
    public PdfDocument document;

    /**
     * Set to true right before each jump to a stored page.
     */
    public boolean positionPending;

    /**
     * Bookmarks and notes of the book. The same list object goes to the listener and to
     * TabsActivity, so edits here are what they see.
     */
    public List<NotesAndMarks> marks;

    public ReaderListener listener;

    /**
     * Opens the contents screen; its result goes to onTocResult.
     */
    public ActivityResultLauncher tocLauncher;

    public PdfReaderFragment(String archivePath, String key) {
        this.archivePath = archivePath;
        this.key = key;
    }

    /**
     * Records the page the view reports and forwards it to the listener when one is set. It then
     * invalidates the options menu so the bookmark icon follows the new page. The fragment's
     * activity must be non-null when this is called.
     */
    public static void updatePage(PdfReaderFragment pdfReaderFragment, int page) {
        Log.i("t", "at page# " + page);
        pdfReaderFragment.currentPage = page;
        if (pdfReaderFragment.listener != null) {
            pdfReaderFragment.listener.onPositionChanged(pdfReaderFragment.currentPage);
        }
        pdfReaderFragment.getActivity().invalidateOptionsMenu();
    }

    /**
     * Shows the title only in landscape, sets up the home button, then starts loading the
     * document. Without an activity nothing happens, including the load, since openDocument needs
     * the activity's cache directory.
     */
    public final void setupActionBar() {
        if (!(getActivity() == null)) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(isLandscape);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
            }
            this.loader.executeAsync(this::openDocument, this::onDocumentLoaded);
        }
    }

    /**
     * Used as the loader's producing step. Any failure is logged and turns into null, on which
     * onDocumentLoaded shows an error and closes the screen.
     */
    @Nullable
    public final PdfDocument openDocument() {
        try {

            tempFile = File.createTempFile("cached", ".data", getActivity().getCacheDir());
            long started = System.currentTimeMillis();
            // The key must be set before decryptEntryToFile fills tempFile from the archive entry.
            BookArchive.setKey(key);
            BookArchive.decryptEntryToFile(archivePath, tempFile, "Text/DATA.DATA");
            Log.i("t", "decrypting and unziping took millis: " + (System.currentTimeMillis() - started));
            // The document is opened from tempFile's path; the file is deleted only later, in
            // onDocumentLoaded.
            PdfDocument pdfDocument = new PdfDocument(tempFile.getPath());
            Log.i("t", "Loaded PDF with pages = " + pdfDocument.pageCount);
            return pdfDocument;
        } catch (Exception e) {
            Log.e("t", "Error opening file", e);
            return null;
        }
    }

    /**
     * Must run while the fragment is being created, which is why onCreateView calls it;
     * registerForActivityResult throws once the fragment has started.
     */
    public final void registerResultLauncher() {
        this.tocLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onTocResult);
    }

    /**
     * Opens an editor prefilled with the text of the first mark on currentPage, or empty if there
     * is none. OK passes the editor to saveNote, and Cancel discards it without touching the list.
     */
    public final void showNoteDialog() {
        String string = "";
        Iterator iterator = marks.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            NotesAndMarks notesAndMarks = (NotesAndMarks) iterator.next();
            if (notesAndMarks.getFromOffset() == this.currentPage) {
                string = notesAndMarks.getDisplayText();
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(this.getString(R.string.add_note));
        EditText editText = new EditText(this.getActivity());
        editText.setMinLines(5);
        editText.setText(string);
        builder.setView(editText);
        builder.setPositiveButton(
                this.getString(R.string.ok),
                (dialog, which) -> {
                    saveNote(editText, dialog, which);
                    return;
                }
        );
        builder.setNegativeButton(this.getString(R.string.cancel), null);
        builder.create().show();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pdf_reader_menu, menu);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pdf_reader, container, false);
        this.setHasOptionsMenu(true);
        // Marks start with the book's stored ones, or as an empty list.
        if (this.marks == null) this.marks = new LinkedList<>();
        this.setRetainInstance(false);
        if (this.rootView == null) {
            return null;
        }
        // The launcher is registered before setupActionBar starts the load, while the fragment is
        // still being created.
        registerResultLauncher();
        // The loaded page view is later added into this frame, so the frame must be found before
        // the load can finish.
        this.container = rootView.findViewById(R.id.pdf_frame);
        this.setupActionBar();

        return this.rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The document is closed only if loading finished; the listener then learns the last page
        // read.
        if (this.document != null) {
            this.document.close();
        }
        this.listener.onReaderClosed(this.currentPage);
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Up stamps the last-opened time in seconds and finishes with result -1, the value of
        // Activity.RESULT_OK.
        if (id == android.R.id.home) {
            if (this.listener != null) {
                this.listener.onUpdateLastOpened(System.currentTimeMillis() / 1000L);
            }
            if (this.getActivity() != null) {
                this.getActivity().setResult(-1);
                this.getActivity().finish();
            }
            return true;
        } else if (id == R.id.action_toggle_bookmarks) {
            // With no mark on currentPage, a blank type-1 bookmark is added. With one, the list is
            // scanned for a type-1 mark on that page: a blank one is removed at once, while one
            // with text is kept and confirmDelete asks first. A mark of another type on the page
            // leaves the list unchanged. Example: on page 12 with a blank bookmark, it is removed
            // and the list is synced; with note text "see map", only the dialog opens.
            boolean hasNote = false;
            NotesAndMarks mark = null;
            for (NotesAndMarks notesAndMarks : marks) {
                if (notesAndMarks.getFromOffset() == this.currentPage) {
                    hasNote = true;
                    ListIterator iterator = this.marks.listIterator();
                    do {
                        if (iterator.hasNext()) {
                            NotesAndMarks tmp = ((NotesAndMarks) iterator.next());
                            if (tmp.getFromOffset() == this.currentPage && tmp.getType() == 1) {
                                if (!tmp.getDisplayText().trim().isEmpty()) {
                                    mark = tmp;
                                    break;
                                } else {
                                    iterator.remove();
                                    mark = null;
                                    break;
                                }
                            }
                        } else {
                            mark = null;
                            break;
                        }
                    } while (true);

                    if (mark != null) {
                        this.confirmDelete(mark);
                    }

                    break;
                }
            }

            if (!hasNote) {
                this.marks.add(new NotesAndMarks(this.currentPage, this.currentPage, 1, "", 0, 0));
            }
            // a bookmark that carries a note is only removed after confirmation
            if (mark == null) {
                // This sync covers both the addition and the immediate removal; after
                // confirmation, deleteNote syncs instead.
                if (this.listener != null) {
                    this.listener.onSyncNotesAndMarks(this.marks);
                }
                if (this.getActivity() != null) {
                    this.getActivity().invalidateOptionsMenu();
                }
            }
            return true;
        } else if (id == R.id.action_toggle_note) {
            showNoteDialog();
            return true;
        } else if (id == R.id.action_toc) {
            // The contents screen reads the path and the marks from static fields set just before
            // launch.
            TabsActivity.setBookPath(archivePath);
            TabsActivity.setMarks(marks);
            FragmentActivity activity = getActivity();
            Intent intent = new Intent(activity, TabsActivity.class);
            intent.putExtra("type", 222);
            this.tocLauncher.launch(intent);
        }
        // Only the contents item and items not handled above reach this point, since the other
        // branches return. They restart the 3000 ms delay before the reader controls hide.
        if (controller != null) {
            this.controller.handler.removeCallbacks(this.controller.hideControlsTask);
            this.controller.handler.postDelayed(this.controller.hideControlsTask, 3000L);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The icon is filled when any mark, of any type, lies on currentPage; the note icon never
        // changes.
        MenuItem menuItem = menu.findItem(R.id.action_toggle_bookmarks);
        boolean mark = false;
        Iterator iterator = this.marks.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            NotesAndMarks notesAndMarks = (NotesAndMarks) iterator.next();
            if (notesAndMarks.getFromOffset() == this.currentPage) {
                mark = true;
                break;
            }
        } while (true);
        int markId = mark ? R.drawable.ic_filled_bookmark : R.drawable.ab_bookmark;
        menuItem.setIcon(markId);

        menu.findItem(R.id.action_toggle_note).setIcon(R.drawable.ab_notes);
    }

    public final void onDocumentLoaded(PdfDocument pdfDocument) {
        // Only the decrypted copy is removed unless the fragment is still attached when the result arrives.
        if (!this.isAdded()) {
            if (tempFile != null) {
                tempFile.delete();
            }
            return;
        }
        // A failed open cancels any earlier shared toast so toasts do not pile up, shows the error
        // and closes the screen.
        if (pdfDocument == null) {
            if (tempFile != null) {
                tempFile.delete();
            }
            if (StatusBarUtils.lastToast != null) {
                StatusBarUtils.lastToast.cancel();
            }
            StatusBarUtils.lastToast = Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG);
            StatusBarUtils.lastToast.show();
            getActivity().finish();
            return;
        }

        document = pdfDocument;

        // The decrypted copy is deleted once a document has been built from it. On a null result
        // the method deletes it earlier and returns.
        tempFile.delete();

        // A document with no pages is handled like a failed open, except that the temp file is
        // already gone.
        if (pdfDocument.pageCount > 0) {

            if (this.document == null) {
                Log.e("t", "Error initialzing");
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                pageView = new ReaderViewCallbacks(this, getActivity());
                pageView.setAdapter(new PageAdapter(getActivity(), document));

                // The view is first placed at the last adapter index, before it is attached to the
                // container.
                pageView.showPage(document.pageCount - 1);


                container.removeAllViews();
                container.addView((View) pageView);

                if (listener != null) {
                    listener.onUpdateLastOpened(System.currentTimeMillis() / 1000L);
                }
                // Adapter positions run from the end: with 100 pages, currentPage 30 gives
                // position 70 and currentPage 0 gives 100.
                int loadPosition = document.pageCount - this.currentPage;
                Log.i("t", "positionToLoad: " + loadPosition);
                positionPending = true;
                pageView.showPage(loadPosition);
            }


        } else {
            Context context = getContext();
            String message = getResources().getString(R.string.error);
            if (StatusBarUtils.lastToast != null) {
                StatusBarUtils.lastToast.cancel();
            }
            StatusBarUtils.lastToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            StatusBarUtils.lastToast.show();

            getActivity().finish();
        }
    }

    /**
     * Reads the chosen page from the long extra gotoPosition, where -1 means none, and narrows it
     * to int. The listener hears of the jump even before the document has loaded. Once loaded, the
     * view moves to pageCount minus the page, as in onDocumentLoaded.
     */
    public final void onTocResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
            int gotoPosition = (int) activityResult.getData().getLongExtra("gotoPosition", -1L);
            if (gotoPosition != -1) {
                if (listener != null) {
                    listener.onUpdateLastOpened(System.currentTimeMillis() / 1000L);
                    listener.onPositionChanged(gotoPosition);
                }
                this.currentPage = gotoPosition;
                if (this.document == null) {
                    // The page is shown from currentPage once the document has loaded.
                    return;
                } else {
                    int loadPosition = document.pageCount - gotoPosition;
                    Log.i("t", "positionToLoad: " + gotoPosition);
                    positionPending = true;
                    pageView.showPage(loadPosition);
                }
            }
        }
    }

    /**
     * Writes the editor text into the first mark on currentPage, whatever its type, or adds a new
     * type-1 mark holding it. Blank text with no mark on the page changes nothing and skips the
     * sync. Blank text on an existing mark still overwrites it, leaving a blank bookmark that the
     * bookmark toggle later removes without asking.
     */
    public final void saveNote(EditText notes, DialogInterface dialogInterface, int which) {
        if (notes.getText() != null) {
            String gumCommand;
            gumCommand = notes.getText().toString();

            boolean hasMark = false;
            for (NotesAndMarks Mark : marks) {
                if (Mark.getFromOffset() == this.currentPage) {
                    hasMark = true;
                    break;
                }
            }

            if (!(!hasMark && gumCommand.trim().isEmpty())) {
                if (hasMark) {
                    for (NotesAndMarks Mark : marks) {
                        if (Mark.getFromOffset() == this.currentPage) {
                            Mark.setDisplayText(gumCommand);
                            break;
                        }
                    }
                } else {
                    this.marks.add(new NotesAndMarks(this.currentPage, this.currentPage, 1, gumCommand, 0, 0));
                }


                if (this.listener != null) {
                    this.listener.onSyncNotesAndMarks(this.marks);
                }
                if (this.getActivity() != null) {
                    this.getActivity().invalidateOptionsMenu();
                }

            }
        }
    }

    @Override
    public final void attachToController() {
        // Makes this fragment the controller's listener; controller must already be assigned.
        controller.listener = this;
    }

    @Override
    public final void onControlsVisibilityChanged(boolean visible) {
        // Does its work only the first time the controls are shown; layoutDone then stays true.
        if (visible && !layoutDone) {

            Rect bounds = new Rect();
            int width = getResources().getDisplayMetrics().widthPixels;

            if (getActivity() != null) {
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
            }

            layoutDone = true;
        }
    }

    /**
     * Deletion waits for OK; Cancel leaves the mark in place and the list unsynced.
     */
    public final void confirmDelete(NotesAndMarks marked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        builder.setTitle(R.string.delete_note_or_mark);
        builder.setPositiveButton(
                R.string.ok,
                (dialog, which) -> deleteNote(marked, dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Removes the mark through List.remove and syncs the list. It then shows a deleted toast in
     * place of any earlier shared toast and refreshes the bookmark icon.
     */
    public final void deleteNote(NotesAndMarks marked, DialogInterface dialogInterface, int which) {
        this.marks.remove(marked);
        if (this.listener != null) {
            this.listener.onSyncNotesAndMarks(this.marks);
        }
        FragmentActivity activity = this.getActivity();
        String message = this.getString(R.string.toast_note_deleted_successfully);
        if (StatusBarUtils.lastToast != null) {
            StatusBarUtils.lastToast.cancel();
        }
        StatusBarUtils.lastToast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        StatusBarUtils.lastToast.show();
        if (this.getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }
    }
}
