/*
 * Lists Account objects as referral sources, one referral_source_widget row each, showing the
 * account's first and last name. A tap on a row turns that account into JSON and hands it back as
 * the "referral_source" extra with RESULT_OK, then finishes the hosting activity. The screen
 * therefore acts as a picker for a single referral source. The context passed in must be an
 * Activity, since setResult and finish are called on it.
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
import com.dalrador.ordercare.models.Account;
import com.google.gson.Gson;

import java.util.List;

public class ReferralSourceAdapter extends ArrayAdapter {

    private final String TAG = "ReferralSourceAdapter";
    private final Context context;
    private final Activity activity;
    private List<Account> referralSources;
    private Gson gson;

    private TextView mDisplayNameText;

    public ReferralSourceAdapter(Context context, List<Account> referralSources) {
        super(context, R.layout.referral_source_widget, referralSources);
        this.context = context;
        // The cast throws ClassCastException for a context that is not an Activity.
        activity = (Activity) context;
        this.referralSources = referralSources;
        gson = new Gson();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                                .LAYOUT_INFLATER_SERVICE);
        // A new row is inflated per call, and convertView is never recycled.
        View rowView = inflater.inflate(R.layout.referral_source_widget, parent, false);

        mDisplayNameText = (TextView) rowView.findViewById(R.id.referral_source_title);
        // Joins the names with one space, so "Ana" and "Lee" give "Ana Lee". A null name prints as
        // "null".
        String displayName = String.format("%1$s %2$s", referralSources.get(position)
                .firstName, referralSources.get(position).lastName);

        mDisplayNameText.setText(displayName);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The position captured when the row was built picks the account that is returned.
                intent.putExtra("referral_source", gson.toJson(referralSources.get(position)));
                // The result has to be set before finish for the calling activity to receive the
                // extra.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        return rowView;
    }

}
