/*
 * Feeds search results into a ListView, each row showing a result's highlighted text and its
 * location header in the default font. The adapter reads the LinkedList it was given directly, so
 * whatever its owner puts in that list is what the rows show on the next refresh.
 */
package app.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;

import java.util.LinkedList;

public final class SearchResultAdapter extends BaseAdapter {

    public final AppCompatActivity activity;
    public final LinkedList results;

    public SearchResultAdapter(AppCompatActivity activity, LinkedList results) {
        this.activity = activity;
        this.results = results;
    }

    @Override
    public int getCount() {
        return this.results.size();
    }

    @Override
    public Object getItem(int position) {
        return (SearchResult)this.results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position doubles as the id.
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SearchResult result = (SearchResult)results.get(position);
        SearchRowHolder holder;
        // Inflates a row only when no recycled view is offered, keeping its two TextViews in a tag
        // holder so later reuse skips findViewById.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.search_result_row_list, parent, false);

            holder = new SearchRowHolder();
            holder.result = (TextView) convertView.findViewById(R.id.search_result);
            holder.location = (TextView) convertView.findViewById(R.id.search_location);
            convertView.setTag(holder);
        } else {
            holder = (SearchRowHolder)convertView.getTag();
        }

        holder.result.setText(result.spannedText);
        // Typefaces are set on every bind, not only at inflation, so a recycled row ends up with
        // the default font as well.
        holder.result.setTypeface(Font.DEFAULT.getTypeface());
        holder.location.setText(result.header);
        holder.location.setTypeface(Font.DEFAULT.getTypeface());

        return convertView;
    }

}
