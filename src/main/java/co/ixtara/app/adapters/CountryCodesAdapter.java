/*
 * Backs a country-code picker whose rows show a flag, an Arabic name and a dial code, and lets
 * typed text narrow the rows. The adapter keeps a full copy and a filtered copy of the given list.
 * getCount and getItem read only the filtered copy, so the list handed to the superclass does not
 * drive what is shown. CountryFilter rebuilds the filtered copy from the full copy on each query,
 * and publishResults swaps it in and refreshes the rows.
 */
package co.ixtara.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.ixtara.app.R;
import co.ixtara.app.server.data.CountryCode;

import java.util.ArrayList;
import java.util.List;

public class CountryCodesAdapter extends ArrayAdapter<CountryCode> implements Filterable {
    /**
     * Both lists are copies, so later changes to the caller's list do not reach this adapter.
     */
    private final List<CountryCode> countryList;
    private final List<CountryCode> filteredCountryList;
    private CountryFilter countryFilter;

    public CountryCodesAdapter(Context context, List<CountryCode> countryList) {
        super(context, 0, countryList);
        this.countryList = new ArrayList<>(countryList);
        this.filteredCountryList = new ArrayList<>(countryList);
    }

    // Create a View to display the country code in the spinner dropdown
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createView(position, convertView, parent, R.layout.country_code_spinner_dropdown_item);
    }

    // Create a View to display the country code in the spinner dropdown
    private View createView(int position, @Nullable View convertView, @NonNull ViewGroup parent, int resource) {
        ViewHolder holder;
        // A new view gets its holder stored as its tag; a recycled view reuses that holder and
        // skips the findViewById lookups.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resource, parent, false);

            holder = new ViewHolder();
            holder.countryFlag = convertView.findViewById(R.id.countryFlag);
            holder.countryName = convertView.findViewById(R.id.countryName);
            holder.countryDialCode = convertView.findViewById(R.id.countryDialCode);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        CountryCode countryCode = getItem(position);

        if (countryCode != null) {
            holder.countryFlag.setText(countryCode.getFlag());
            // The name view may be absent from the layout, in which case only the flag and dial
            // code are set.
            if (holder.countryName != null) {
                holder.countryName.setText(countryCode.getNameAr());
            }
            holder.countryDialCode.setText(countryCode.getDialCode());
        }

        return convertView;
    }

    // Get the number of country codes
    @Override
    public int getCount() {
        return filteredCountryList.size();
    }

    // Get the country code at the specified position
    @Override
    public CountryCode getItem(int position) {
        return filteredCountryList.get(position);
    }

    // Get the Filter object for filtering the data
    @NonNull
    @Override
    public Filter getFilter() {
        // Created on first request and reused for every later query.
        if (countryFilter == null) {
            countryFilter = new CountryFilter();
        }
        return countryFilter;
    }

    // ViewHolder design pattern for efficient view recycling
    static class ViewHolder {
        TextView countryFlag;
        TextView countryName;
        TextView countryDialCode;
    }

    private class CountryFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<CountryCode> filteredList = new ArrayList<>();

            // A null or empty query restores every country. A query of only spaces is not empty,
            // but it trims to an empty pattern that every name contains, so it also keeps all
            // rows.
            if (constraint == null || constraint.length() == 0)
                filteredList.addAll(countryList);
            else {
                // Matching is a case-insensitive substring test against either the Arabic name or
                // the other name, so "EG" and "eg" select the same rows.
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (CountryCode country : countryList) {
                    if (country.getNameAr().toLowerCase().contains(filterPattern) || country.getName().toLowerCase().contains(filterPattern)) {
                        filteredList.add(country);
                    }
                }
            }

            results.values = filteredList;
            results.count = filteredList.size();

            return results;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs after performFiltering; the filtered list is replaced in place and a full
            // refresh then redraws the rows.
            filteredCountryList.clear();
            filteredCountryList.addAll((List<CountryCode>) results.values);
            notifyDataSetChanged();
        }
    }
}
