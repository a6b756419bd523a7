/*
 * Renders a list of Location objects as location_widget rows, each showing the location's name and
 * its formatted address. Tapping a row turns that location into JSON with Gson and returns it to
 * the caller as the "location" extra with RESULT_OK, then closes the hosting activity. The screen
 * therefore works as a picker that hands back one chosen location. The context given to the
 * constructor must be an Activity, because setResult and finish are called on it.
 */
package com.dalrador.ordercare.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.models.Location;
import com.google.gson.Gson;

import java.util.List;

public class LocationAdapter extends ArrayAdapter {

    private final String TAG = "LocationAdapter";
    private final Context context;
    private final Activity activity;
    private List<Location> locations;
    private Gson gson;

    private TextView mDisplayNameText;
    private TextView mAddressText;

    public LocationAdapter(Context context, List<Location> locations) {
        super(context, R.layout.location_widget, locations);
        this.context = context;
        // The cast throws ClassCastException if a context that is not an Activity, such as an
        // application context, is passed in.
        activity = (Activity) context;
        this.locations = locations;
        gson = new Gson();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                                .LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so no row view is
        // recycled. Passing false for attachToRoot leaves it to the list to attach the row.
        View rowView = inflater.inflate(R.layout.location_widget, parent, false);

        mDisplayNameText = (TextView) rowView.findViewById(R.id.location_title);
        mDisplayNameText.setText(locations.get(position).name);

        mAddressText = (TextView) rowView.findViewById(R.id.location_sub_title);
        mAddressText.setText(locations.get(position).getFormattedAddress());

        // The listener captures position when the row is built, so a tap returns the item that
        // held that index at bind time.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("location", gson.toJson(locations.get(position)));
                // The result has to be set before finish, or the caller gets no extra.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        return rowView;
    }

}
