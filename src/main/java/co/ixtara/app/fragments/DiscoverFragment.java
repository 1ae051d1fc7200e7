/*
 * Builds the store's discover screen: a list of book categories loaded once from StoreServer, and
 * a search field with a dropdown. Two sources share the dropdown. Touching or clicking the field
 * fills it from the stored search history. Typing two or more characters fills it with
 * autocomplete suggestions. Each fill replaces the field's adapter and item click listener.
 * Submitting a query, picking a history entry or picking a suggestion opens a BookListFragment
 * through the host MainActivity and logs a store_search analytics event; submitted queries and
 * picked suggestions are also added to the stored history.
 */
package co.ixtara.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.MainActivity;
import co.ixtara.app.R;
import co.ixtara.app.adapters.CategoriesAdapter;
import co.ixtara.app.fragments.store.BookListFragment;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.store.ResultAutoComplete;
import co.ixtara.app.server.data.store.ResultCategory;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.settings.LoginSharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DiscoverFragment extends Fragment {

    private static final String TAG = "DiscoverFragment";
    /**
     * One runner shared by the category load and every suggestion request.
     */
    TaskRunner mTaskRunner = new TaskRunner();
    private AppCompatAutoCompleteTextView searchView;
    private ImageView mClearButton;
    private LoginSharedPreferences loginSharedPreferences;
    /**
     * Categories kept after filtering; created empty each time the view is built and then copied
     * into the adapter's own list.
     */
    private List<ResultCategory> mCategories;
    private CategoriesAdapter mCategoriesAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);

        RecyclerView categoriesList = (RecyclerView) view.findViewById(R.id.categories_list);
        // Turns off the list's own nested scrolling so an enclosing scrolling parent handles the
        // scroll gestures.
        categoriesList.setNestedScrollingEnabled(false);
        searchView = (AppCompatAutoCompleteTextView) view.findViewById(R.id.search_view);
        mClearButton = (ImageView) view.findViewById(R.id.clear);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also runs the text watcher below, which dismisses the
                // dropdown and hides this button too.
                searchView.setText("");
                mClearButton.setVisibility(View.GONE);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        categoriesList.setLayoutManager(layoutManager);
        categoriesList.setHasFixedSize(true);
        mCategories = new ArrayList<>();
        mCategoriesAdapter = new CategoriesAdapter(getContext());
        categoriesList.setAdapter(mCategoriesAdapter);
        // The request does not use loginSharedPreferences, so starting it before that field is set
        // is fine; the listeners that read the field only run later.
        loadFromServer();

        loginSharedPreferences = LoginSharedPreferences.getInstance(getContext());

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchHistory();
            }
        });
        // Runs for every touch event the field receives, not just taps, rebuilding the history
        // dropdown each time; returning false lets the touch go on to focus and click handling.
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSearchHistory();
                return false;
            }
        });

        searchView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Queries shorter than three characters are swallowed: returning true consumes the
                // action without searching, so 'ab' does nothing while 'abc' opens the results.
                if (v.getText().length() < 3) {
                    return true;
                }
                // Closes the dropdown, drops focus and hides the keyboard before the results
                // screen opens.
                searchView.dismissDropDown();
                searchView.clearFocus();
                InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                String query = v.getText().toString();
                // The query is stored before navigation, so it appears in the history dropdown
                // next time.
                loginSharedPreferences.addSearchQuery(query);
                BookListFragment bookListFragment = new BookListFragment();
                bookListFragment.setBrowseValues("all", "1", query, query);
                ((MainActivity) getContext()).goToBookList(bookListFragment);
                logSearch(v.getText().toString());
                return true;
            }

            return false;
        });


        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {

                // Any text containing an opening brace is ignored entirely, leaving the dropdown
                // and the clear button as they were.
                if ((s.toString().contains("{")))
                    return;

                // Suggestions start at two characters: 'a' dismisses the dropdown, while 'ab'
                // starts a request.
                if (s.length() > 1)
                    getSearchSuggestions(s.toString());
                else
                    searchView.dismissDropDown();

                // The clear button shows for any non-empty text, including a single character.
                if (s.length() != 0)
                    mClearButton.setVisibility(View.VISIBLE);
                else
                    mClearButton.setVisibility(View.GONE);
            }
        });

        return view;
    }

    /**
     * Skips logging when detached, so requireContext below cannot throw; the event carries the
     * stored user id and the query text.
     */
    private void logSearch(String query) {
        if (getContext() == null) return;
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        bundle.putString("query", query);

        firebaseAnalytics.logEvent("store_search", bundle);
    }

    private void getSearchSuggestions(String q) {
        mTaskRunner.executeAsync(() -> {
            return StoreServer.getInstance(getContext()).getAutoComplete(q);
        }, response -> {
            // Drops stale responses: if the field changed from 'ab' to 'abc' before the 'ab'
            // response arrived, that response is ignored, as is any response arriving after the
            // fragment is removed.
            if (!isAdded() || !q.equals(searchView.getText().toString()))
                return;
            if (response == null || response.getResults().isEmpty()) {
                searchView.dismissDropDown();
                return;
            }
            // Only the first element's type is checked before the loop below casts every element.
            if (!(response.getResults().get(0) instanceof ResultAutoComplete)) {
                searchView.dismissDropDown();
                return;
            }

            ArrayList<ResultAutoComplete> suggestions = new ArrayList<>();
            for (int i = 0; i < response.getResults().size(); i++) {
                suggestions.add((ResultAutoComplete) response.getResults().get(i));
            }
            setSuggestions(suggestions);
        });
    }


    /**
     * The list order follows the iteration order of the Set returned by getSearchHistory.
     */
    private void setSearchHistory() {
        Set<String> suggestions = loginSharedPreferences.getSearchHistory();
        if (getActivity() == null) return;
        HistoryAdapter adapter = new
                HistoryAdapter(getActivity(),
                android.R.layout.simple_dropdown_item_1line, new ArrayList<>(suggestions));
        searchView.setAdapter(adapter);
        searchView.showDropDown();

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This setText runs the text watcher, which for entries of two or more characters
                // also starts a suggestion request for the chosen text.
                searchView.setText(adapter.getItem(position));
                searchView.dismissDropDown();
                searchView.clearFocus();
                // History picks are not added to the history again, unlike submitted queries and
                // picked suggestions.
                String clickedText = adapter.getItem(position);
                InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                BookListFragment bookListFragment = new BookListFragment();
                bookListFragment.setBrowseValues("all", "1", clickedText, clickedText);
                ((MainActivity) getContext()).goToBookList(bookListFragment);
                logSearch(clickedText);
            }
        });
    }

    private void setSuggestions(ArrayList<ResultAutoComplete> suggestions) {
        if (getActivity() == null) return;
        SuggestionsAdapter adapter = new
                SuggestionsAdapter(getActivity(),
                android.R.layout.simple_dropdown_item_1line, suggestions);
        searchView.setAdapter(adapter);
        searchView.showDropDown();

        // Each suggestion pick logs and stores the title without its braces, then routes on the
        // lower-cased type.
        searchView.setOnItemClickListener((parent, view, position, id) -> {
            searchView.dismissDropDown();
            ResultAutoComplete clickedSuggestion = adapter.getItem(position);
            // Strip the highlight markers around the matched part of the title
            String clickedText = clickedSuggestion.getTitle().replaceAll("\\{", "").replaceAll("\\}", "");
            logSearch(clickedText);
            loginSharedPreferences.addSearchQuery(clickedText);
            switch (clickedSuggestion.getType().toLowerCase()) {
                case "category": {
                    BookListFragment bookListFragment = new BookListFragment();
                    // Category and author picks pass the suggestion's id and title; series and
                    // book picks use the same browse values as a typed query.
                    bookListFragment.setBrowseValues("category", String.valueOf(
                            clickedSuggestion.getId()), clickedText);
                    ((MainActivity) getContext()).goToBookList(bookListFragment);
                    break;
                }
                case "series": {
                    String query = clickedText;
                    BookListFragment bookListFragment = new BookListFragment();
                    bookListFragment.setBrowseValues("all", "1", query, query);
                    ((MainActivity) getContext()).goToBookList(bookListFragment);
                    break;
                }
                case "author": {
                    BookListFragment bookListFragment = new BookListFragment();
                    bookListFragment.setBrowseValues("author", String.valueOf(clickedSuggestion.getId()),
                            clickedText);
                    ((MainActivity) getContext()).goToBookList(bookListFragment);
                    searchView.dismissDropDown();
                    break;
                }
                case "book": {
                    BookListFragment bookListFragment = new BookListFragment();
                    bookListFragment.setBrowseValues("all", "1", clickedText, clickedText);
                    ((MainActivity) getContext()).goToBookList(bookListFragment);
                    break;
                }
            }

            // A type outside the four cases opens nothing but still reaches this cleanup, which
            // empties the field, hides the clear button and closes the keyboard.
            searchView.dismissDropDown();
            searchView.clearFocus();
            searchView.setText("");
            mClearButton.setVisibility(View.GONE);

            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        });

    }

    private void loadFromServer() {
        mTaskRunner.executeAsync(() -> {
            return StoreServer.getInstance(getContext()).getCategories();
        }, response -> {
            // Stops if the fragment was removed while the request ran, since the toasts and
            // adapter below need a context.
            if (!isAdded() || getContext() == null)
                return;

            if (response == null) {
                Toast.makeText(getActivity(), getContext().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            // An empty result list, or one whose first element is not a ResultCategory, shows the
            // error toast and leaves the list empty.
            if (response.getResults().size() == 0 || !(response.getResults().get(0) instanceof ResultCategory)) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }

            for (int i = 0; i < response.getResults().size(); i++) {
                ResultCategory category = (ResultCategory) response.getResults().get(i);
                // Skips categories with no books and no subcategories; one with zero books but two
                // subcategories is still shown.
                if (category.numberOfBooks == 0 && category.subCategories.length == 0)
                    continue;
                mCategories.add(category);
            }

            // The adapter's list is cleared and refilled from mCategories, then redrawn with a
            // single notify.
            mCategoriesAdapter.getCategories().clear();
            mCategoriesAdapter.getCategories().addAll(mCategories);
            mCategoriesAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }




    /**
     * Ignores the resource argument; rows inflate country_item, reusing convertView when one is
     * given.
     */
    class SuggestionsAdapter extends ArrayAdapter<ResultAutoComplete> {
        public SuggestionsAdapter(@NonNull Context context, int resource, @NonNull List<ResultAutoComplete> objects) {
            super(context, 0, objects);

        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_item, parent, false);

            TextView country = convertView.findViewById(R.id.country);
            ImageView flag = convertView.findViewById(R.id.flag);

            ResultAutoComplete result = getItem(position);
            if (result != null) {
                // Braces mark the matched part of a title and become colored font tags rendered as
                // HTML, so '{Har}ry' shows 'Har' in the highlight color.
                country.setText(HtmlCompat.fromHtml(
                        result.getTitle()
                                .replaceAll("\\{", "<font color=\\\"#D70036\\\">")
                                .replaceAll("\\}", "</font>")
                        , HtmlCompat.FROM_HTML_MODE_LEGACY));
                country.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                country.setTypeface(getResources().getFont(R.font.regular));
                // The icon is made visible before the type switch, so a reused row that was hidden
                // for a book shows it again; books set INVISIBLE, which keeps the icon's space in
                // the row.
                flag.setVisibility(View.VISIBLE);
                switch (result.getType().toLowerCase()) {
                    case "category": {
                        flag.setImageResource(R.drawable.ic_category);
                        break;
                    }
                    case "book": {
                        flag.setVisibility(View.INVISIBLE);
                        break;
                    }
                    case "author": {
                        flag.setImageResource(R.drawable.ic_author);
                        break;
                    }
                    case "series": {
                        flag.setImageResource(R.drawable.ic_series);

                        break;
                    }
                }
            }

            return convertView;
        }

    }

    /**
     * Ignores the resource argument; rows always inflate history_item. The delete icon removes
     * that query from the stored history and from the list.
     */
    class HistoryAdapter extends ArrayAdapter<String> {
        public HistoryAdapter(@NonNull Context context, int resource, @NonNull List<String> objects) {
            super(context, 0, objects);

        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_item, parent, false);

            TextView text = convertView.findViewById(R.id.text);
            ImageView delete = convertView.findViewById(R.id.delete);

            String query = getItem(position);
            if (query != null) {
                text.setText(query);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                text.setTypeface(getResources().getFont(R.font.light));
            }
            // A new listener is set on every bind, so a reused row deletes the query it now shows;
            // remove then drops it from this adapter's list.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginSharedPreferences.removeSearchQuery(query);
                    remove(query);
                }
            });
            return convertView;
        }
    }


}
