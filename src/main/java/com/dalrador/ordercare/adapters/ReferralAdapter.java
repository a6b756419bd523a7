/*
 * Builds one referral_widget row per Referral. Each row shows the patient's full name, the
 * referral source name, a colored status label and a formatted creation time. Status "P" is shown
 * as pending, and every other value is shown as received. Tapping the row's inner layout turns
 * that referral into JSON and starts ReferralDetailActivity with it in the "referral" extra. The
 * detail screen therefore gets a serialized copy and not the list's own object.
 */
package com.dalrador.ordercare.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.activities.ReferralDetailActivity;
import com.dalrador.ordercare.models.Referral;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ReferralAdapter extends ArrayAdapter {

    private final String TAG = "ReferralAdapter";
    private final Context context;
    private final Activity activity;
    private List<Referral> referrals;
    private Gson gson;

    private TextView mDisplayNameText;
    private TextView mReferredByText;
    private TextView mStatusText;
    private TextView mTimestampText;
    private LinearLayout mReferralLayout;

    public ReferralAdapter(Context context, List<Referral> referrals) {
        super(context, R.layout.referral_widget, referrals);
        this.context = context;
        // A context that is not an Activity makes this cast throw, so callers must pass an
        // Activity.
        activity = (Activity) context;
        this.referrals = referrals;
        gson = new Gson();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                                .LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is ignored.
        View rowView = inflater.inflate(R.layout.referral_widget, parent, false);

        // Set Display Name
        mDisplayNameText = (TextView) rowView.findViewById(R.id.referral_display_name_text);
        // Patient first name "Ana" and last name "Lee" give "Ana Lee". A null part prints as
        // "null".
        String displayName = String.format("%1$s %2$s", referrals.get(position)
                .patientFirstName, referrals.get(position).patientLastName);
        mDisplayNameText.setText(displayName);

        // Set Referred By Name
        mReferredByText = (TextView) rowView.findViewById(R.id.referral_referred_by_text);
        // The text is whatever getReferralSourceName returns for this referral.
        mReferredByText.setText(referrals.get(position).getReferralSourceName());

        // Set Status
        mStatusText = (TextView) rowView.findViewById(R.id.referral_status_text);
        // Only the exact string "P" counts as pending. Any other code, including "p" or an empty
        // string, falls through to received. Because equals is called on status, status must not
        // be null.
        if (referrals.get(position).status.equals("P")) {
            mStatusText.setText(context.getResources().getString(R.string.referral_pending));
            // Each status gets its own color resource, so the pending and received labels are told
            // apart by color as well as text.
            mStatusText.setTextColor(context.getResources().getColor(R.color
                    .referral_pending));
        } else {
            mStatusText.setText(context.getResources().getString(R.string.referral_received));
            mStatusText.setTextColor(context.getResources().getColor(R.color
                    .referral_received));
        }

        // Set Timestamp
        mTimestampText = (TextView) rowView.findViewById(R.id.referral_timestamp_text);
        // The pattern uses a 12-hour clock with an AM/PM marker, so 15:07 shows as 03:07 PM.
        // Locale.US keeps month names in English.
        SimpleDateFormat displayFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a",
                                                Locale.US);
        // The quoted 'Z' must appear as a literal character, and the UTC zone set on the next line
        // fixes how the value is read.
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                                                Locale.US);
        parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // If parsing fails, this default keeps the current time on the row.
        Date date = new Date();
        try {
            date = parseFormat.parse(referrals.get(position).created);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The display formatter uses the device's default time zone, so the shown time is the UTC
        // value converted to local time.
        mTimestampText.setText(displayFormat.format(date));

        // Setup listener
        mReferralLayout = (LinearLayout) rowView.findViewById(R.id.referral_widget_layout);
        // The listener goes on the referral_widget_layout view and not on the row's root view, so
        // only taps inside that layout open the detail screen.
        mReferralLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent referralDetailActivity = new Intent(context, ReferralDetailActivity
                        .class);
                referralDetailActivity.putExtra("referral", gson.toJson(referrals
                        .get(position)));
                // This works without FLAG_ACTIVITY_NEW_TASK because the constructor's cast
                // guarantees that context is an Activity.
                context.startActivity(referralDetailActivity);
            }
        });

        return rowView;
    }

}
