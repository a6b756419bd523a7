/*
 * Shows Location objects with the same location_widget layout as the location picker. The title
 * holds the location name and the subtitle holds the formatted address. Rows have no click
 * listener, so a tap neither returns a result nor finishes the activity.
 */
package com.dalrador.ordercare.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.models.Location;
import com.google.gson.Gson;

import java.util.List;

public class MappingLocationAdapter extends ArrayAdapter {

    private final String TAG = "MappingLocationAdapter";
    private final Context context;
    private final Activity activity;
    private List<Location> locations;
    private Gson gson;

    private TextView mDisplayNameText;
    private TextView mAddressText;

    public MappingLocationAdapter(Context context, List<Location> locations) {
        // ArrayAdapter only uses this layout id in its default getView, and this class overrides
        // that method with its own inflation.
        super(context, R.layout.location_widget, locations);
        this.context = context;
        // The constructor requires an Activity, because a context of any other kind makes this
        // cast throw.
        activity = (Activity) context;
        this.locations = locations;
        gson = new Gson();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                                .LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row, and convertView is ignored.
        View rowView = inflater.inflate(R.layout.location_widget, parent, false);

        mDisplayNameText = (TextView) rowView.findViewById(R.id.location_title);
        mDisplayNameText.setText(locations.get(position).name);

        mAddressText = (TextView) rowView.findViewById(R.id.location_sub_title);
        mAddressText.setText(locations.get(position).getFormattedAddress());

        return rowView;
    }

}
