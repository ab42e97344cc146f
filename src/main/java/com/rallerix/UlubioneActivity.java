/*
 * Manages the list of favourite addresses kept in GeocodeConfig. The list is loaded once and
 * shared with the adapter; each change edits it in place, refreshes the adapter and writes the
 * whole list back. The floating button opens WyborPozycjiUlubionegoActivity with request 10, and
 * the chosen address is then named in a dialog and added. The context menu can change an address
 * (request 11, which keeps the old name), rename an entry or delete it.
 */
package com.rallerix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rallerix.booking.StreetAddress;
import com.rallerix.tools.TextInputDialog;

import java.util.ArrayList;
import java.util.List;

import pl.rallerix.wicar.R;

public class UlubioneActivity extends AppCompatActivity {
    private GeocodeConfig prefs;
    /**
     * The adapter wraps this same list, so changes made to it appear once notifyDataSetChanged is
     * called.
     */
    private ArrayList<StreetAddress> ulubione;
    private FavoritesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ulubione);

        prefs = new GeocodeConfig(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this::onAddClick);

        ListView listView = (ListView) findViewById(R.id.listaUlubionych);
        listView.setEmptyView(findViewById(R.id.info_brak));

        ulubione = prefs.getFavorites();
        adapter = new FavoritesAdapter(this, ulubione);
        listView.setAdapter(adapter);

        registerForContextMenu(listView);
        // A plain tap opens the same context menu as a long press.
        listView.setOnItemClickListener((parent, view, position, id) -> view.showContextMenu());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater i = getMenuInflater();
        i.inflate(R.menu.menu_ulubiony_adres, menu);
    }

    private void onAddClick(View view) {
        startActivityForResult(new Intent(this, WyborPozycjiUlubionegoActivity.class), 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 10 adds a new favourite; request 11 replaces the address of an existing one.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String iniString = bundle.getString("ulubione");

                StreetAddress favorite = StreetAddress.parseJson(iniString);
                // The name dialog is pre-filled with the feature name of the chosen location.
                TextInputDialog dialog = new TextInputDialog(this, favorite.getFeatureName());
                dialog.setListener((di, name, which) -> saveFavoriteName(favorite, di, name, which));
                dialog.show();
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String iniString = bundle.getString("ulubione");
                StreetAddress order = StreetAddress.parseJson(iniString);
                // The index sent with request 11 comes back in the result and picks the entry to
                // replace.
                int idUlubione = bundle.getInt("idUlubione");
                StreetAddress prev = ulubione.get(idUlubione);
                // Only the address data changes; the name the user gave is carried over.
                order.setFeatureName(prev.getFeatureName());
                ulubione.set(idUlubione, order);
                adapter.notifyDataSetChanged();
                GeocodeConfig.PreferencesEditor prefEdit = prefs.edit();
                prefEdit.setFavorites(ulubione);
                prefEdit.commit();
            }
        }
    }

    private void saveFavoriteName(StreetAddress favorite, DialogInterface dialogInterface,
                                  String string, int which) {
        favorite.setFeatureName(string);
        ulubione.add(favorite);
        adapter.notifyDataSetChanged();
        GeocodeConfig.PreferencesEditor prefEdit = prefs.edit();
        prefEdit.setFavorites(ulubione);
        prefEdit.commit();
        // The dialog is closed after the name is saved.
        dialogInterface.cancel();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row index, which is also the index into ulubione because the
        // adapter wraps that list directly.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.zmienAdres:
                Intent intent = new Intent(UlubioneActivity.this, WyborPozycjiUlubionegoActivity.class);
                intent.putExtra("idUlubione", info.position);
                intent.putExtra("ulubione", ulubione.get(info.position).toJson().toString());
                startActivityForResult(intent, 11);
                return true;
            case R.id.zmienNazwe:
                showRenameDialog(info.position);
                return true;

            case R.id.usun:
                // The entry is removed and saved before the adapter is refreshed.
                ulubione.remove(info.position);
                GeocodeConfig.PreferencesEditor prefEdit = prefs.edit();
                prefEdit.setFavorites(ulubione);
                prefEdit.commit();
                adapter.notifyDataSetChanged();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    public void showRenameDialog(final int position) {
        TextInputDialog dialog = new TextInputDialog(this, ulubione.get(position).getFeatureName());
        dialog.setListener((di, name, which) -> renameFavorite(position, di, name, which));
        dialog.show();
    }

    private void renameFavorite(int position, DialogInterface dialogInterface, String string, int which) {
        ulubione.get(position).setFeatureName(string);
        adapter.notifyDataSetChanged();
        GeocodeConfig.PreferencesEditor prefEdit = prefs.edit();
        prefEdit.setFavorites(ulubione);
        prefEdit.commit();
        dialogInterface.cancel();
    }

    /**
     * Each row uses the built-in two-line layout, with the name as the title and the full address
     * below it.
     */
    private class FavoritesAdapter extends ArrayAdapter<StreetAddress> {
        public FavoritesAdapter(Context ctx, List<StreetAddress> favorites) {
            super(ctx, 0, favorites);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(android.R.layout.simple_list_item_2,
                                               parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.subtitleView = (TextView) convertView.findViewById(android.R.id.text2);
                // The holder is stored in the view's tag, so a recycled row skips the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            StreetAddress favorite = getItem(position);

            if (favorite != null) {
                holder.titleView.setText(favorite.getFeatureName());
                holder.subtitleView.setText(favorite.getFullAddress());
            }

            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
            TextView subtitleView;
        }
    }
}
