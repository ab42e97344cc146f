/*
 * Street autocomplete adapter: each query sends the text currently in a separate city field
 * together with the typed text to AddressSuggestions.suggestStreets. The lookup runs in
 * performFiltering on the Filter's worker thread with credentials read once at construction, and
 * publishResults swaps the adapter's own list on the UI thread. getItem and getCount read that
 * list instead of ArrayAdapter's storage.
 */
package com.rallerix.tools;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import com.rallerix.AppUtils;
import com.rallerix.GeocodeConfig;
import com.rallerix.booking.Credentials;
import com.rallerix.geo.AddressSuggestions;

import java.util.ArrayList;
import java.util.List;

/**
 * works for city and awaits for normally text input's data
 */

public class CityWithEditTextAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * Dropdown contents; replaced as a whole in publishResults and never edited elsewhere.
     */
    private ArrayList<String> items = new ArrayList<>();
    private Filter cityFilter;
    private Credentials credentials;
    private EditText cityInput;

    /**
     * cityInput is read on every query, so it must stay attached for the adapter's whole
     * life.
     */
    public CityWithEditTextAdapter(Context context, int textViewResourceId, EditText cityInput) {
        super(context, textViewResourceId);
        GeocodeConfig session = new GeocodeConfig(context);
        // Read once, so a later change of stored credentials does not reach this adapter.
        credentials = session.getCredentials();
        this.cityInput = cityInput;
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
        // Created lazily and reused for every query.
        if (cityFilter == null) {

            cityFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        final long timeBefore = System.nanoTime();

                        // Suggests streets for the current city text plus the typed text.
                        // The EditText is read from the filter thread.
                        List<String> list = AddressSuggestions.suggestStreets(credentials, cityInput.getText().toString(), constraint.toString());
                        // Logged under the same label as the city adapter, so both lookups'
                        // timings are recorded under one name.
                        AppUtils.logRequest(getContext(), "AutocompleteMiasto", System.nanoTime() - timeBefore);

                        filterResults.values = list;
                        filterResults.count = list.size();

                    } else {
                        // A null constraint gives an empty result and no request, which clears the
                        // suggestions.
                        filterResults.values = new ArrayList<String>();
                        filterResults.count = 0;
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // Null results leave the list untouched and only invalidate the view.
                    if (results != null) {
                        items.clear();
                        // The cast holds because performFiltering always stores a List<String> in
                        // values.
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
