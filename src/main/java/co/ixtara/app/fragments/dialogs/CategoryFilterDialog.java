/*
 * Dialog listing category names for the user to pick one. The caller passes the array through the
 * chainable setCategories and sets a listener. The array is saved in the instance state and read
 * back on recreation when no new array was set. Each row enables its image when its position
 * equals the category navigation index stored in SettingsManager. Tapping a row dismisses the
 * dialog; then, if a listener is set, it stores that position as the new index and passes the
 * category name to the listener. The listener is not saved, so after recreation a tap only closes
 * the dialog.
 */
package co.ixtara.app.fragments.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.settings.SettingsManager;

public class CategoryFilterDialog extends DialogFragment {

    Adapter mAdapter;
    private CategorySelectedListener mListener;

    private String[] mCategories;

    private static final String STATE_CATEGORIES = "categories";

    public CategoryFilterDialog () {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A transparent window background lets the layout's own background show at the edges.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));

        return inflater.inflate(R.layout.fragment_select_category, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new Adapter();
        recyclerView.setAdapter(mAdapter);

        view.findViewById(R.id.close).setOnClickListener(v -> CategoryFilterDialog.this.dismiss());

        // The saved array is used only when the caller has not set one since recreation.
        if (mCategories == null && savedInstanceState != null)
            mCategories = savedInstanceState.getStringArray(STATE_CATEGORIES);
        mAdapter.setCategories(mCategories);
        mAdapter.notifyDataSetChanged();
    }

    public void setListener (final CategorySelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(STATE_CATEGORIES, mCategories);
    }

    public CategoryFilterDialog setCategories(final String[] categories) {
        mCategories = categories;
        return CategoryFilterDialog.this;
    }

    class Adapter extends RecyclerView.Adapter {
        /**
         * Starts empty so the list shows no rows until categories are given.
         */
        private String[] mCategories = new String[0];

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CountryViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.categories_popub_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CountryViewHolder)
                ((CountryViewHolder) holder).bind(mCategories[position], position);
        }

        public void setCategories(String[] catergories) {
            this.mCategories = catergories;
        }

        @Override
        public int getItemCount() {
            return mCategories.length;
        }

        private class CountryViewHolder extends RecyclerView.ViewHolder {
            private TextView mTextView;
            private ImageView mImageView;

            private final SettingsManager mSettingsManager;

            CountryViewHolder(View itemView) {
                super (itemView);
                mTextView = itemView.findViewById(R.id.title);
                mImageView = itemView.findViewById(R.id.category_row_image);

                // getContext() here is the dialog fragment's context.
                mSettingsManager = SettingsManager.getInstance(getContext());
            }

            void bind(final String category, final int position) {
                // Selection is matched by position, not name: with a stored index of 2, the third
                // row shows as selected whatever its name.
                boolean isSelected = position == mSettingsManager.getCategoryNavigationIndex();

                mTextView.setText(category);
                mImageView.setEnabled(isSelected);

                itemView.setOnClickListener(v -> {
                    // The dialog closes first; without a listener, the tap changes neither the
                    // stored index nor anything else.
                    CategoryFilterDialog.this.dismiss();
                    if (mListener == null) return;

                    mImageView.setEnabled(true);
                    mSettingsManager.setCategoryNavigationIndex(position);
                    // The name comes from the adapter's array at the tapped position.
                    mListener.onSelected(mCategories[position]);
                });
            }
        }
    }

    public interface CategorySelectedListener {
        void onSelected(String category);
    }
}
