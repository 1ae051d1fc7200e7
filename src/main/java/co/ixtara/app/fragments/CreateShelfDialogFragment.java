/*
 * Shows a dialog that asks for a shelf name and sends it to BooksServer.createShelf through a
 * TaskRunner, with both the create button and the keyboard Done action calling createShelf. A
 * progress bar shows while the request runs. When the response arrives the dialog is dismissed and
 * a toast reports the outcome. An optional listener set through setOnSuccessListener is told only
 * when the status code is 500.
 */
package co.ixtara.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.util.Util;

public class CreateShelfDialogFragment extends DialogFragment {


    private EditText mShelfNameEt;
    private ProgressBar mProgressBar;
    private OnSuccessCreateShelf mOnSuccessListener;

    /**
     * Returns this so the call can be chained after construction; a null listener is allowed and
     * just skips the success callback.
     */
    public CreateShelfDialogFragment setOnSuccessListener(OnSuccessCreateShelf onSuccessListener) {
        mOnSuccessListener = onSuccessListener;
        return  this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_shelf_dialog, container, false);
        // Removes the window title bar; the window requires requestFeature before the dialog's
        // content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mShelfNameEt = view.findViewById(R.id.shelf_name_et);

        TextView createBtn = (TextView) view.findViewById(R.id.create_btn);
        TextView cancelBtn = view.findViewById(R.id.cancel_btn);
        mProgressBar = view.findViewById(R.id.progress_bar);

        cancelBtn.setOnClickListener(v -> getDialog().dismiss());
        createBtn.setOnClickListener(v -> createShelf(mShelfNameEt.getText().toString()));
        mShelfNameEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE)
                createShelf(mShelfNameEt.getText().toString());
            // Returning false leaves the Done action to its default handling as well.
            return false;
        });

        return view;
    }

    private void createShelf(String shelfName) {
        // An empty name sends no request and marks the field instead; names of only spaces are not
        // trimmed and do go through.
        if (shelfName.isEmpty()) {
            mShelfNameEt.setError("");
            return;
        }
        final TaskRunner taskRunner = new TaskRunner();
        mProgressBar.setVisibility(View.VISIBLE);
        taskRunner.executeAsync(() -> {
            return BooksServer.getInstance(getContext()).createShelf(shelfName);
        }, response -> {
            // Returns without touching views once the fragment is no longer attached.
            if (getContext() == null) return;
            mProgressBar.setVisibility(View.GONE);
            // The dialog is dismissed for every response before its status is read, so a null
            // response or a code other than 5 or 500 closes it with at most the error toast.
            if (getDialog() != null)
                getDialog().dismiss();
            if (response == null) {
                Util.showToast(getContext(), getResources().getString(R.string.error));
                return;
            }

            if (response.getStatus().getCode() == 5) {
                Util.showToast(getContext(), "الرّف موجود, يرجى اختيار اسم جديد");
            }
            if (response.getStatus().getCode() == 500) {
                Util.showToast(getContext(), "تمّ إضافة رف جديد");
                if (mOnSuccessListener != null)
                    mOnSuccessListener.onSuccess();
            }
        });
    }

    public interface OnSuccessCreateShelf {
        void onSuccess();
    }
}
