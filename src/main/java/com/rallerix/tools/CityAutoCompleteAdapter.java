/*
 * Autocomplete adapter whose suggestions come from a remote city lookup rather than from filtering
 * a local array. performFiltering runs on the Filter's worker thread, calls
 * AddressSuggestions.suggestCities with credentials read once in the constructor, and logs how
 * long the call took. publishResults then replaces the adapter's own list on the UI thread.
 * getItem and getCount read that list, not ArrayAdapter's internal storage.
 */
package com.rallerix.tools;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.rallerix.AppUtils;
import com.rallerix.GeocodeConfig;
import com.rallerix.booking.Credentials;
import com.rallerix.geo.AddressSuggestions;

import java.util.ArrayList;
import java.util.List;

public class CityAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * Backing list for the dropdown; only publishResults changes it.
     */
    private ArrayList<String> items = new ArrayList<String>();
    private Filter cityFilter;
    private Credentials credentials;

    public CityAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        GeocodeConfig session = new GeocodeConfig(context);
        // Credentials are read once here, so later changes to the stored credentials are not seen
        // by this adapter.
        credentials = session.getCredentials();
    }


    @Override
    public String getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // Built on first request and reused, so every query goes through the same filter instance.
        if (cityFilter == null) {

            cityFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        // The elapsed time passed to logRequest is a nanoTime difference, so it is
                        // in nanoseconds.
                        final long timeBefore = System.nanoTime();

                        List<String> list = AddressSuggestions.suggestCities(credentials, constraint.toString());
                        AppUtils.logRequest(getContext(), "AutocompleteMiasto", System.nanoTime() - timeBefore);

                        filterResults.values = list;
                        filterResults.count = list.size();

                    } else {
                        // A null constraint yields an empty list, which empties the dropdown
                        // without any request.
                        filterResults.values = new ArrayList<String>();
                        filterResults.count = 0;
                    }
                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // When results are null the list is kept as it is and the view is only told it
                    // is invalid.
                    if (results != null) {
                        items.clear();
                        items.addAll((List<String>) results.values);
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return cityFilter;
    }

}
