/*
 * Shows Service objects as service_widget rows, each labeled with the service name. Tapping a row
 * turns that service into JSON with Gson and returns it as the "service" extra with RESULT_OK,
 * then finishes the hosting activity. The list therefore lets the user pick one service for the
 * screen that opened it. The constructor's context must be an Activity.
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
import com.dalrador.ordercare.models.Service;
import com.google.gson.Gson;

import java.util.List;

public class ServiceAdapter extends ArrayAdapter {

    private final String TAG = "ServiceAdapter";
    private final Context context;
    private final Activity activity;
    private List<Service> services;
    private Gson gson;

    private TextView mDisplayNameText;

    public ServiceAdapter(Context context, List<Service> services) {
        super(context, R.layout.service_widget, services);
        this.context = context;
        // If the context is not an Activity, this cast throws ClassCastException.
        activity = (Activity) context;
        this.services = services;
        gson = new Gson();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                                .LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, and convertView is ignored.
        View rowView = inflater.inflate(R.layout.service_widget, parent, false);

        mDisplayNameText = (TextView) rowView.findViewById(R.id.service_title);

        mDisplayNameText.setText(services.get(position).name);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The service serialized here is the one at the position captured when this row
                // was built.
                intent.putExtra("service", gson.toJson(services.get(position)));
                // setResult runs before finish so that the calling activity receives the extra.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        return rowView;
    }

}
