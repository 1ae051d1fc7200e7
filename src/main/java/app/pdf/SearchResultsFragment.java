/*
 * Search screen for a book: a SearchView above a list of SearchResult rows. Typed queries go to a
 * SearchQueryListener, and an initial query starts a SearchTask as soon as the view is built.
 * showResults restarts the search over a given chapter list. The results list is the same object
 * the adapter displays, and tapping a row hands its start position back to the calling activity.
 */
package app.pdf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import co.ixtara.reader.R;
import co.ixtara.reader.api.IxtaraFileInfo;

import model.Chapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchResultsFragment extends ListFragment {

    public TextView emptyHint;
    public ProgressBar progressBar;
    public SearchView searchView;
    public AsyncTask searchTask;
    public String bookName;
    public String bookPath;
    public IxtaraFileInfo fileInfo;
    public Chapter[] tocEntries;
    public SearchResultAdapter adapter;
    public String initialQuery;

    /**
     * Shared by reference with the SearchResultAdapter built in onCreateView; since the field is
     * final, searches clear and fill this one list.
     */
    public final LinkedList results = new LinkedList();
    public final ArrayList foundItems = new ArrayList();
    public final ArrayList pendingItems = new ArrayList();

    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_search_results, container, false);
        final AppCompatActivity activity = (AppCompatActivity)getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            setHasOptionsMenu(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
        }
        searchView = (SearchView)v.findViewById(R.id.search_bar);
        searchView.requestFocus();
        searchView.setIconified(false);
        adapter = new SearchResultAdapter(activity, this.results);
        setListAdapter(adapter);

        emptyHint = (TextView)v.findViewById(R.id.empty_hint);
        progressBar = (ProgressBar)v.findViewById(R.id.searchProgress);
        progressBar.setVisibility(View.GONE);
        searchView.setOnQueryTextListener(new SearchQueryListener(this));

        // A non-empty query set before the view is built runs at once, with the progress bar
        // switched to indeterminate and shown.
        if (initialQuery != null && !initialQuery.isEmpty()) {
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            new SearchTask(this).execute();
        }

        return v;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        SearchResult result = (SearchResult)this.results.get(position);
        // Rows whose start is -1 carry no position to jump to and are ignored; any other tap
        // returns start as the search_result_selected extra with RESULT_OK and closes the
        // activity.
        if (result != null && result.start != -1) {
            Intent intent = new Intent();
            intent.putExtra("search_result_selected", result.start);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onStop() {
        super.onStop();
        // Cancels the task held in searchTask when the screen stops, interrupting its thread if it
        // is running.
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
        }
    }

    public static void showResults(SearchResultsFragment fragment, final List filteredChapters) {
        // Clearing first keeps results of an earlier query out of the new list, and keeping the
        // task in searchTask lets onStop cancel it.
        fragment.results.clear();
        fragment.searchTask = new SearchTask2(fragment, filteredChapters).execute();
    }

}
