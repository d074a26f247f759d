/*
 * Fills one list row per Address. Each getView call inflates a fresh row, then copies the
 * locality, admin area, sub-admin area and country name into that row's text views, turning
 * underscores into spaces. The list passed to the constructor goes to ArrayAdapter and is also
 * kept here to look up each position, so the two are the same object.
 */
package com.rennenia.thermometer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AddressListAdapter extends ArrayAdapter<Address> {

	private final Activity activity;
	private final List<Address> addresses;

	public AddressListAdapter(Activity activity, List<Address> addresses) {
		super(activity, R.layout.pick_localization_listrow, addresses);
		this.activity = activity;
		this.addresses = addresses;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// A new row is inflated on every call and the recycled view argument is overwritten, which
		// is what the ViewHolder lint suppression above covers.
		view = inflater.inflate(R.layout.pick_localization_listrow, parent, false);

		Address address = addresses.get(position);

		if (view != null && address != null) {
			// A field is set only when it is non-null, so a missing part leaves that view with
			// whatever text the row layout gives it.
			if (address.getLocality() != null)
				((TextView) view.findViewById(R.id.pick_localization_main_name_tv)).setText(address.getLocality()
						.replace("_", " "));

			if (address.getAdminArea() != null)
				((TextView) view.findViewById(R.id.pick_localization_admin2)).setText(address.getAdminArea().replace("_", " "));

			if (address.getSubAdminArea() != null)
				((TextView) view.findViewById(R.id.pick_localization_admin1)).setText(address.getSubAdminArea()
						.replace("_", " "));

			if (address.getCountryName() != null)
				((TextView) view.findViewById(R.id.pick_localization_country)).setText(address.getCountryName()
						.replace("_", " "));
		}
		return view;
	}
}
