/*
 * Shows a dialog that takes a new shelf name and renames the shelf whose id was set beforehand.
 * The caller chains setShelfId and setOnSuccessListener before showing it. The rename button
 * checks the name, and renameShelf runs the server call off the UI thread and handles the reply in
 * a callback. The dialog closes on any reply, and the listener hears of the new name only on
 * status 500.
 */
package co.ixtara.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.util.Util;

public class RenameShelfDialogFragment extends DialogFragment {

    private EditText mShelfNameEt;
    private ProgressBar mProgressBar;
    /**
     * Static, so every instance of this dialog shares one id, and the most recent setShelfId call
     * decides which shelf is renamed.
     */
    private static int mShelfId;
    private OnSuccessCreateShelf mOnSuccessListener;


    public RenameShelfDialogFragment setOnSuccessListener(OnSuccessCreateShelf onSuccessListener) {
        mOnSuccessListener = onSuccessListener;
        return this;
    }

    public RenameShelfDialogFragment setShelfId(int shelfId) {
        mShelfId = shelfId;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_shelf_dialog, container, false);
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mShelfNameEt = view.findViewById(R.id.shelf_name_et);
        TextView renameBtn = view.findViewById(R.id.create_btn);
        TextView cancelBtn = view.findViewById(R.id.cancel_btn);
        TextView title = view.findViewById(R.id.title);
        TextView message = view.findViewById(R.id.message);
        title.setText(getResources().getString(R.string.rename));
        message.setText(getResources().getString(R.string.rename_shelf_message));
        renameBtn.setText(getResources().getString(R.string.edit));

        mProgressBar = view.findViewById(R.id.progress_bar);
        cancelBtn.setOnClickListener(v -> getDialog().dismiss());

        renameBtn.setOnClickListener(v -> {
            mProgressBar.setVisibility(View.VISIBLE);
            String shelfName = mShelfNameEt.getText().toString();
            // An empty name only marks the field and sends no request.
            if (shelfName.isEmpty()) {
                mShelfNameEt.setError("");
            } else {
                renameShelf(shelfName);
            }
        });


        return view;
    }

    private void renameShelf(String shelfName) {
        TaskRunner taskRunner = new TaskRunner();
        // The first lambda runs the server call as the background task, and the second lambda then
        // receives its result.
        taskRunner.executeAsync(() -> BooksServer.getInstance(getContext()).renameShelf(mShelfId, shelfName),
                res -> {
                    mProgressBar.setVisibility(View.GONE);
                    // The dialog is dismissed before the status is checked, so it closes for every
                    // reply, including null and unmatched codes.
                    if (null != getDialog()) getDialog().dismiss();

                    if (res == null) {
                        Util.showToast(getContext(), getResources().getString(R.string.error));
                        return;
                    }
                    // Only codes 5 and 500 give the user feedback; any other code closes the
                    // dialog with no message.
                    if (res.getStatus().getCode() == 5) {
                        Util.showToast(getContext(), getString(R.string.error_shelf_name_exists));
                    }
                    if (res.getStatus().getCode() == 500) {
                        Util.showToast(getContext(), getString(R.string.shelf_renamed_successfully));
                        // The listener must be set before a code-500 reply arrives, because it is
                        // called without a null check.
                        mOnSuccessListener.onSuccess(shelfName);
                    }
                });
    }

    public interface OnSuccessCreateShelf {
        void onSuccess(String shelfName);
    }
}
