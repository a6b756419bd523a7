/*
 * Shows a read-only detail screen for one referral, which arrives as a JSON string in the
 * "referral" intent extra. onCreate does all the work in one pass. It deserializes the referral
 * with Gson, reformats its birth and creation timestamps for display, fills each labelled TextView
 * and picks the status text and colour. The referral source and referrer go into different rows
 * depending on whether a separate referrer is set. Nothing is fetched or refreshed later, so the
 * screen reflects only the extra it was started with.
 */
package com.dalrador.ordercare.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.models.Location;
import com.dalrador.ordercare.models.Referral;
import com.dalrador.ordercare.models.Service;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ReferralDetailActivity extends ActivityMonitoringActivity {
    private static final String TAG = "ReferralDetailActivity";

    private TextView mPatientNameText;
    private TextView mBirthdayText;
    private TextView mCreatedText;
    private TextView mReferredByText;
    private TextView mOnBehalfOfText;
    private TextView mLocationText;
    private TextView mServiceText;
    private TextView mRoomNumberText;
    private TextView mReceivedText;
    private TextView mNotesText;

    private Gson gson;
    /**
     * These fields are assigned only in onCreate, from the single deserialized referral, and
     * nothing reassigns them afterwards.
     */
    private Referral mReferral;
    private Location mLocation;
    private Service mService;
    private String mRoomNumber;
    private String mNotes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_referral_detail);

        gson = new Gson();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_referral_detail);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The caller must supply the referral under the "referral" key, because every value shown
        // below is read from this one object.
        mReferral = gson.fromJson(extras.getString("referral"), Referral.class);

        // The birthday view is looked up and filled only when a date string exists. Otherwise that
        // view keeps whatever text the layout gives it.
        if (mReferral.dateOfBirth != null && !mReferral.dateOfBirth.equals("")) {
            // Input is year-month-day and output is an abbreviated month, day and four-digit year.
            // No locale is passed here, so month names follow the device's default locale.
            SimpleDateFormat birthdayFormat = new SimpleDateFormat("MMM d, yyyy");
            SimpleDateFormat birthdayParser = new SimpleDateFormat("yyyy-MM-dd");

            // This starts as the current moment, so if parsing throws, the screen shows today's
            // date instead of failing.
            Date birthday = new Date();
            try {
                birthday = birthdayParser.parse(mReferral.dateOfBirth);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            mBirthdayText = (TextView) findViewById(R.id.referral_detail_birthday_text);
            mBirthdayText.setText(birthdayFormat.format(birthday));
        }

        mLocation = mReferral.location;
        mService = mReferral.service;
        mRoomNumber = mReferral.roomNumber;
        mNotes = mReferral.notes;

        mPatientNameText = (TextView) findViewById(R.id.referral_detail_patient_name_text);
        mCreatedText = (TextView) findViewById(R.id.referral_detail_created_text);
        mReferredByText = (TextView) findViewById(R.id.referral_detail_referred_by_text);
        mOnBehalfOfText = (TextView) findViewById(R.id.referral_detail_on_behalf_of_text);
        mLocationText = (TextView) findViewById(R.id.referral_detail_location_text);
        mServiceText = (TextView) findViewById(R.id.referral_detail_service_text);
        mRoomNumberText = (TextView) findViewById(R.id.referral_detail_room_number_text);
        mReceivedText = (TextView) findViewById(R.id.referral_detail_received_text);
        mNotesText = (TextView) findViewById(R.id.referral_detail_notes_text);

        mPatientNameText.setText(String.format("%1$s %2$s", mReferral.patientFirstName, mReferral.patientLastName));

        // The created timestamp is parsed as UTC. createdFormat has no zone set, so it is printed
        // in the device's default time zone, with US month names and an AM/PM marker.
        SimpleDateFormat createdFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US);
        SimpleDateFormat createdParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        createdParser.setTimeZone(TimeZone.getTimeZone("UTC"));

        // This uses the same fallback as the birthday: a parse failure leaves the current time in
        // place.
        Date createdDate = new Date();
        try {
            createdDate = createdParser.parse(mReferral.created);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mCreatedText.setText(createdFormat.format(createdDate));

        // The location line reads as the location name followed by its formatted address in
        // parentheses.
        mLocationText.setText(String.format("%1$s (%2$s)", mLocation.name, mLocation.getFormattedAddress()));

        // Room number, service and notes are optional. When one is missing or empty, its view
        // keeps the layout's default text.
        if (mRoomNumber != null && !mRoomNumber.equals("")) {
            mRoomNumberText.setText(mRoomNumber);
        }

        if (mService != null) {
            mServiceText.setText(mService.name);
        }

        // Only the exact code "P" counts as pending. Every other status value, including
        // unexpected ones, is shown as received.
        if (mReferral.status.equals("P")) {
            mReceivedText.setText(getResources().getString(R.string.referral_pending));
            mReceivedText.setTextColor(getResources().getColor(R.color.referral_pending));
        } else {
            mReceivedText.setText(getResources().getString(R.string.referral_received));
            mReceivedText.setTextColor(getResources().getColor(R.color.referral_received));
        }

        if (mNotes != null && !mNotes.equals("")) {
            mNotesText.setText(mNotes);
        }

        // With no separate referrer, the referral source itself is listed as the one who referred.
        // The on-behalf-of row and its divider are set to GONE so they take no space.
        if (mReferral.referredBy == null) {
            mReferredByText.setText(String.format("%1$s %2$s", mReferral.referralSource.firstName, mReferral.referralSource.lastName));

            RelativeLayout onBehalfOfRow = (RelativeLayout) findViewById(R.id.referral_detail_on_behalf_of_row);
            LinearLayout onBehalfOfDivider = (LinearLayout) findViewById(R.id.referral_detail_on_behalf_of_divider);

            onBehalfOfRow.setVisibility(View.GONE);
            onBehalfOfDivider.setVisibility(View.GONE);
        } else {
            // With a referrer present, the referrer fills "referred by" and the referral source
            // moves to "on behalf of".
            mOnBehalfOfText.setText(String.format("%1$s %2$s", mReferral.referralSource.firstName, mReferral.referralSource.lastName));
            mReferredByText.setText(String.format("%1$s %2$s", mReferral.referredBy.firstName, mReferral.referredBy.lastName));
        }
    }

    /**
     * The toolbar's Up arrow behaves exactly like Back, returning to whichever screen started this
     * one. Returning true marks the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        return true;
    }
}
