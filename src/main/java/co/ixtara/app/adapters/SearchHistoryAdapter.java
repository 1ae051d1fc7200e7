/*
 * Shows saved search queries from a set, one row per query. A tap on a row is reported as a
 * selection and a tap on its delete button as a deletion, both through ActionListener.
 */
package co.ixtara.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;

import java.util.Set;

public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each adapter keeps its own listener, which its inner ViewHolder reads, and the latest
     * setOnActionListener call on this adapter wins.
     */
    public ActionListener mActionListener;
    private Set<String> mList;

    public interface ActionListener {
        void onDelete(String query);
        void onSelect(String query);
    }

    public void setOnActionListener(ActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    public SearchHistoryAdapter(Set<String> list) {
        this.mList = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false));
    }

    /**
     * Row order is the set's iteration order, and the whole set is copied to an array on every
     * bind just to reach one position, so each bound row costs time in proportion to the set's
     * size.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder)holder).bind((String) mList.toArray()[position]);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private String query;
        public TextView textView;

        /**
         * The click handlers are attached once per holder and read the query field only when
         * clicked, so they report the query from the most recent bind, even after the row is
         * recycled.
         */
        public ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.text);
            view.findViewById(R.id.delete).setOnClickListener(v -> {mActionListener.onDelete(query);});
            view.setOnClickListener(v -> {mActionListener.onSelect(query);});
        }

        public void bind(String query) {
            textView.setText(query);
            this.query = query;
        }
    }
}
