/*
 * Renders Notification items as notification_widget rows, each showing the description and a
 * readable creation time. The created string is parsed as a UTC timestamp and then reformatted for
 * display. If parsing fails, the current time is shown in its place. Both SimpleDateFormat
 * instances are built anew on every getView call, so no formatter state is shared between rows.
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
import com.dalrador.ordercare.models.Notification;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationAdapter extends ArrayAdapter {

    private final String TAG = "NotificationAdapter";
    private final Context context;
    private final Activity activity;
    private List<Notification> notifications;
    private Gson gson;

    private TextView mMessageText;
    private TextView mTimestampText;

    public NotificationAdapter(Context context, List<Notification> notifications) {
        super(context, R.layout.notification_widget, notifications);
        this.context = context;
        // The cast requires an Activity context and throws ClassCastException for any other kind.
        activity = (Activity) context;
        this.notifications = notifications;
        gson = new Gson();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                                .LAYOUT_INFLATER_SERVICE);
        // A new row is inflated per call, and convertView is never reused.
        View rowView = inflater.inflate(R.layout.notification_widget, parent, false);

        mMessageText = (TextView) rowView.findViewById(R.id.notification_message);
        mMessageText.setText(notifications.get(position).description);

        // Set Timestamp
        mTimestampText = (TextView) rowView.findViewById(R.id.notification_timestamp);
        // Uses a 12-hour clock with AM/PM and a day with no leading zero, so 15:07 shows as 03:07
        // PM. Locale.US keeps month names and the AM/PM marker in English.
        SimpleDateFormat displayFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a",
                Locale.US);
        // The trailing Z is quoted, so it must appear as a literal character and is not read as an
        // offset. Setting UTC on the next line is what makes the parsed value count as UTC.
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                Locale.US);
        parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The current time is the default, so a ParseException leaves "now" shown instead of an
        // empty field.
        Date date = new Date();
        try {
            date = parseFormat.parse(notifications.get(position).created);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // No time zone is set on displayFormat, so the UTC instant is shown in the device's
        // default zone.
        mTimestampText.setText(displayFormat.format(date));

        return rowView;
    }

}
