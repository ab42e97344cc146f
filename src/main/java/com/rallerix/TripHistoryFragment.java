/*
 * Lists saved trips stored in preferences under "przejazdy", lets the user delete one through a
 * context menu, and opens a trip's order in the main activity. The list is reloaded on every
 * resume into the same ArrayList the adapter wraps, and a deletion removes from that list and
 * writes the whole remaining list back, keeping the shown list and the stored list the same.
 */
package com.rallerix;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.rallerix.booking.SavedRequest;
import com.rallerix.booking.Order;

import java.util.ArrayList;

import pl.rallerix.wicar.R;

/**
 * Historia przejazdów. Wpis można usunąć z listy poprzez menu kontekstowe.
 */

public class TripHistoryFragment extends Fragment
{
	/**
	 * The adapter wraps this same instance, so it is refilled with clear and addAll rather than
	 * replaced.
	 */
	private ArrayList<SavedRequest> trips = new ArrayList<>();
	private TripAdapter adapter;
	private GeocodeConfig preferences;
	private ListView tripList;

	public TripHistoryFragment() { }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Captured before the dialog opens, so the confirm lambda removes the row that was
		// long-pressed.
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int itemId = item.getItemId();
		if (itemId == R.id.usun) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.przejazd)
					.setMessage(R.string.potwierdzenie_usuniecia_adresu_przejazdu)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> deleteTrip(menuInfo, dialog, which))
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
					.show();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	public GlownaActivity getMainActivity()
	{
		if (getActivity() instanceof GlownaActivity)
			return (GlownaActivity) getActivity();
		return null;
	}

	private void deleteTrip(AdapterView.AdapterContextMenuInfo menuInfo, DialogInterface dialog, int which)
	{
		// The position indexes trips directly because the adapter is backed by that list.
		trips.remove(menuInfo.position);
		adapter.notifyDataSetChanged();

		// The whole remaining list is serialized and committed, replacing the stored value.
		final GeocodeConfig.PreferencesEditor editor = (new GeocodeConfig(getContext())).edit();
		editor.putString("przejazdy", SavedRequest.serialize(trips));
		editor.commit();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		trips.clear();
		// With no saved key, "[]" yields an empty list, and the empty view is shown.
		trips.addAll(SavedRequest.deserialize(preferences.getString("przejazdy", "[]")));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Created before any view, because onResume reads from it.
		preferences = new GeocodeConfig(getContext());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_historia_przejazdow, container, false);
		tripList = root.findViewById(R.id.lista_pzejazdow);
		// A new adapter wraps the existing list each time the view is created, so rows survive
		// view recreation.
		adapter = new TripAdapter(getContext(), trips);
		tripList.setAdapter(adapter);
		final View empty = root.findViewById(R.id.info_brak);
		tripList.setEmptyView(empty);
		// A long press on a row opens the menu inflated in onCreateContextMenu.
		registerForContextMenu(tripList);
		return root;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.menu_historia_przejazdow, menu);
	}

	private class TripAdapter extends ArrayAdapter<SavedRequest>
	{
		/**
		 * Resource id 0 because getView inflates its own row layout.
		 */
		public TripAdapter(Context context, ArrayList<SavedRequest> addresses) { super(context, 0, addresses); }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// 1. Widok jest przechowywany w oddzielnej klasie
			// 2. obiekty znajdowane przez findViewById są przechowywane w obiekcie (ViewHolder)
			// 3. obiekt (ViewHolder) zapisujemy jako tag (converView.setTag(instance))
			final TripViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_przejazd, parent, false);
				viewHolder = new TripViewHolder();
				viewHolder.addressView = convertView.findViewById(R.id.adres);
				viewHolder.dateView = convertView.findViewById(R.id.data);
				viewHolder.routeButton = convertView.findViewById(R.id.trasa_button);
				convertView.setTag(viewHolder);
			} else {
				// Recycled rows reuse the holder stored as their tag, which skips repeated
				// findViewById calls.
				viewHolder = (TripViewHolder) convertView.getTag();
			}
			final SavedRequest service = getItem(position);
			if (service != null) {
				viewHolder.addressView.setText(service.getAddressText());
				viewHolder.dateView.setText(service.getRequiredByText());

				// The listener is set on every bind, so a recycled row opens the order of the trip
				// it now shows.
				viewHolder.routeButton.setOnClickListener(v -> showTripOnMap(service, v));
			}
			return convertView;
		}

		private void showTripOnMap(SavedRequest service, View v)
		{
			final Order order = service.getOrder();
			// Hands the trip's order to the main activity for display.
			getMainActivity().showOrderFor(order);
		}

		private class TripViewHolder
		{
			TextView addressView;
			TextView dateView;
			ImageView routeButton;
		}
	}
}
