/*
 * Starts a search on a SearchResultsFragment when a query is submitted, and rejects queries that
 * normalize to fewer than 3 characters.
 */
package app.pdf;

import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import co.ixtara.app.util.ArabicSearch;

import co.ixtara.reader.R;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final SearchResultsFragment owner;

    public SearchQueryListener(SearchResultsFragment searchResultsFragment) {
        owner = searchResultsFragment;
    }

    @Override
    public final boolean onQueryTextSubmit(String s) {
        // This normalization is used only for the length check; SearchTask splits the raw query
        // and normalizes it again with the book's format version. Example: a submission that
        // normalizes to 2 characters shows the short-query toast, empties the field and returns
        // false.
        String query = ArabicSearch.normalizeArabicWord(s, 6);
        if (query.length() < 3) {
            Toast.makeText(this.owner.getContext(), this.owner.getString(R.string.short_query), Toast.LENGTH_SHORT).show();
            this.owner.searchView.setQuery("", false);
            return false;
        }
        this.owner.initialQuery = s;
        // A new query replaces the terms of the one before.
        this.owner.foundItems.clear();
        this.owner.pendingItems.clear();
        this.owner.progressBar.setProgress(0);
        // The bar stays indeterminate until SearchTask knows how many results there are.
        this.owner.progressBar.setIndeterminate(true);
        this.owner.progressBar.setVisibility(View.VISIBLE);
        new SearchTask(this.owner).execute(new Void[0]);
        this.owner.searchView.clearFocus();

        return true;
    }

    @Override
    public final boolean onQueryTextChange(String s) {
        // Typing alone starts nothing.
        return false;
    }
}
