/*
 * Shows a list of store categories, each row holding its title and a nested vertical list of its
 * subcategories that have at least one book. The outer adapter binds a ResultCategory to a
 * CategoriesViewHolder, which builds its own SubCategoryAdapter once and refills it on every bind.
 * Tapping a category title or a subcategory row builds a BookListFragment with browse type
 * "category" and that entry's id and title, then hands it to MainActivity.goToBookList. The
 * context given to the constructor must therefore be a MainActivity.
 */
package co.ixtara.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.MainActivity;
import co.ixtara.app.R;
import co.ixtara.app.fragments.store.BookListFragment;
import co.ixtara.app.server.data.store.ResultCategory;
import co.ixtara.app.server.data.store.ResultSubCategory;

import java.util.ArrayList;
import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoriesViewHolder> {
    private final List<ResultCategory> mCategories;
    private final Context mContext;

    public CategoriesAdapter(Context context) {
        mContext = context;
        mCategories = new ArrayList<>();
    }

    /**
     * Returns the live backing list, not a copy; callers fill or clear it directly and must then
     * call a notify method for the list to redraw.
     */
    public List<ResultCategory> getCategories() {
        return mCategories;
    }

    @Override
    public CategoriesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoriesViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.categories_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoriesViewHolder holder, int position) {
        holder.bind(mCategories.get(position));
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    class CategoriesViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by bind and read by the title click listener, so a click opens whichever category
         * the recycled holder currently shows.
         */
        private ResultCategory mCategory;
        private final TextView mCategoryTitle;
        SubCategoryAdapter mSubCategoryAdapter;

        CategoriesViewHolder(View itemView) {
            super(itemView);
            mCategoryTitle = itemView.findViewById(R.id.title);
            RecyclerView subCategoryList = itemView.findViewById(R.id.sub_category_list);
            // One nested list and adapter is made per holder, not per bind, so recycling a row
            // reuses them.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            linearLayoutManager.setSmoothScrollbarEnabled(true);
            subCategoryList.setLayoutManager(linearLayoutManager);
            subCategoryList.setHasFixedSize(true);
            mSubCategoryAdapter = new SubCategoryAdapter();
            subCategoryList.setAdapter(mSubCategoryAdapter);

            mCategoryTitle.setOnClickListener(v -> {
                BookListFragment bookListFragment = new BookListFragment();
                // The category id is passed as text; the cast below throws ClassCastException if
                // the context is not a MainActivity.
                bookListFragment.setBrowseValues("category", String.valueOf(mCategory.categoryId), mCategory.title);
                ((MainActivity) mContext).goToBookList(bookListFragment);
            });
        }

        void bind(ResultCategory category) {
            mCategory = category;
            mCategoryTitle.setText(category.title);
            // Subcategories whose book count is zero are dropped, so a category whose three
            // subcategories have counts 4, 0 and 2 shows two rows.
            List<ResultSubCategory> subCats = new ArrayList<>();
            for (int i = 0; i < mCategory.subCategories.length; i++) {
                ResultSubCategory subCat = mCategory.subCategories[i];
                if (subCat.numberOfBooks != 0)
                    subCats.add(subCat);
            }
            // The nested adapter's list is cleared and refilled in place before the full refresh,
            // so rows left from the category this holder showed before are removed.
            mSubCategoryAdapter.getSubCategories().clear();
            mSubCategoryAdapter.getSubCategories().addAll(subCats);
            mSubCategoryAdapter.notifyDataSetChanged();
        }
    }

    public class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryViewHolder> {
        /**
         * Mutable list that bind in CategoriesViewHolder replaces wholesale on each bind.
         */
        List<ResultSubCategory> mSubCategories = new ArrayList<>();

        public List<ResultSubCategory> getSubCategories() {
            return mSubCategories;
        }

        @Override
        public SubCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SubCategoryViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_categories, parent, false));
        }

        @Override
        public void onBindViewHolder(SubCategoryViewHolder holder, int position) {
            holder.bind(mSubCategories.get(position));
        }

        @Override
        public int getItemCount() {
            return mSubCategories.size();
        }
    }

    class SubCategoryViewHolder extends RecyclerView.ViewHolder {
        TextView mSubCategoryName;
        private ResultSubCategory mCategory;

        public SubCategoryViewHolder(View itemView) {
            super(itemView);
            mSubCategoryName = itemView.findViewById(R.id.title);
            // The whole row is clickable here, unlike the parent row where only the title reacts.
            itemView.setOnClickListener(v -> {
                BookListFragment bookListFragment = new BookListFragment();
                // Same navigation as a category title, but with the subcategory's id and title.
                bookListFragment.setBrowseValues("category", String.valueOf(mCategory.categoryId), mCategory.title);
                ((MainActivity) mContext).goToBookList(bookListFragment);
            });
        }

        void bind(ResultSubCategory category) {
            mCategory = category;
            mSubCategoryName.setText(category.title);
        }
    }
}
