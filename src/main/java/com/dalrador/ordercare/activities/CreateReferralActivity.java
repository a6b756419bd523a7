/*
 * Collects a new patient referral: names, an optional birthday, a room number and notes are typed
 * into the form, while the referral source, service and location are each picked in a separate
 * activity launched for result. Those picks come back in onActivityResult as Gson JSON strings and
 * are kept in fields. parseForm validates everything and, if valid,
 * launchReferralConfirmationActivity forwards it all as intent extras. The account arrives as JSON
 * under "account", and its group slug decides whether the source row is shown and which checks
 * apply. Picking a different source clears the chosen location, so the location must be picked
 * after the source.
 */
package com.dalrador.ordercare.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.activities.create.SelectLocationActivity;
import com.dalrador.ordercare.activities.create.SelectServiceActivity;
import com.dalrador.ordercare.activities.create.SelectSourceActivity;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.models.Location;
import com.dalrador.ordercare.models.Service;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CreateReferralActivity extends ActivityMonitoringActivity {
    private final static String TAG = "CreateReferralActivity"; // Tag for logging
    /**
     * These request codes are matched in onActivityResult to tell which picker returned, so they
     * must stay distinct.
     */
    public static final int REQUEST_SOURCE = 0; // Request code to start SelectSourceActivity
    public static final int REQUEST_SERVICE = 1; // Request code to start SelectServiceActivity
    public static final int REQUEST_LOCATION = 2; // Request code to start SelectLocationActivity
    public static final int REQUEST_CONFIRMATION = 3; // Request code to start ReferralConfirmationActivity

    private LinearLayout mCreateReferralButton;
    private TextView mReferralSourceText, mBirthdaySelectionText, mServiceText, mLocationText;
    private EditText mFirstNameField, mLastNameField, mRoomNumberField, mNotesField;
    /**
     * mAccount is the logged-in account and is read by every click handler. mReferralSource stays
     * null until a source is picked in SelectSourceActivity.
     */
    private Account mAccount, mReferralSource;
    private Calendar mSelectedBirthday;
    private Location mLocation;
    private Service mService;
    private Gson gson;
    /**
     * These are filled only by parseForm from the input fields. An empty room number or empty
     * notes become null. mBirthday holds the label text and is never sent on.
     */
    private String mRoomNumber, mNotes, mFirstName, mLastName, mBirthday;
    /**
     * Tells a picked birthday apart from the 1 Jan 1940 default, so the default date is never
     * forwarded as a birthday.
     */
    private boolean mBirthdaySelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_referral);
        setTag(TAG);
        gson = new Gson();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_create_referral);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The starting intent must carry the account JSON under "account", since every check below
        // reads mAccount.
        mAccount = gson.fromJson(extras.getString("account"), Account.class);

        mBirthdaySelectionText = (TextView) findViewById(R.id.create_referral_birthday_selection_label);

        // With this pattern, 5 March 1952 shows as "Mar 5, 1952" in the default locale.
        final SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");
        mSelectedBirthday = Calendar.getInstance();
        // Calendar months are zero-based, so 0 is January. This date only seeds the picker. The
        // time-of-day fields keep the current time.
        mSelectedBirthday.set(1940, 0, 1);
        final DatePickerDialog.OnDateSetListener dateSelectedCallback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mBirthdaySelected = true;
                // DatePicker also reports the month zero-based, so the value passes to Calendar
                // unchanged.
                mSelectedBirthday.set(year, monthOfYear, dayOfMonth);
                mBirthdaySelectionText.setText(formatter.format(mSelectedBirthday.getTime()));
                mBirthdaySelectionText.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        };

        RelativeLayout birthdayButton = (RelativeLayout) findViewById(R.id.create_referral_birthday_row);
        birthdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker at the last picked date, or at the 1940 default if none has
                // been picked.
                new DatePickerDialog(CreateReferralActivity.this,
                        dateSelectedCallback,
                        mSelectedBirthday.get(Calendar.YEAR),
                        mSelectedBirthday.get(Calendar.MONTH),
                        mSelectedBirthday.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        RelativeLayout sourceButton = (RelativeLayout) findViewById(R.id.create_referral_source_row);
        sourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateReferralActivity.this, SelectSourceActivity.class);
                // The picker receives the account as JSON, and its choice returns under
                // REQUEST_SOURCE.
                intent.putExtra("account", gson.toJson(mAccount));
                startActivityForResult(intent, REQUEST_SOURCE);
            }
        });

        RelativeLayout serviceButton = (RelativeLayout) findViewById(R.id.create_referral_service_row);
        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateReferralActivity.this, SelectServiceActivity.class);
                intent.putExtra("account", gson.toJson(mAccount));
                startActivityForResult(intent, REQUEST_SERVICE);
            }
        });

        RelativeLayout locationButton = (RelativeLayout) findViewById(R.id.create_referral_location_row);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the account is a referral source, or the referral source has already been selected
                if (mAccount.getGroupSlug().equals("referral-sources") || mReferralSource != null) {
                    // When a source has been picked, it is passed along so the location picker can
                    // work relative to it. A referral-source account with nothing picked sends no
                    // source.
                    Intent intent = new Intent(CreateReferralActivity.this, SelectLocationActivity.class);
                    intent.putExtra("account", gson.toJson(mAccount));
                    if (mReferralSource != null) {
                        intent.putExtra("referral_source", gson.toJson(mReferralSource));
                    }
                    startActivityForResult(intent, REQUEST_LOCATION);
                } else {
                    // Any other account must pick a source first, because changing the source
                    // resets the location.
                    Toast.makeText(CreateReferralActivity.this, R.string.referral_source_required, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mReferralSourceText = (TextView) findViewById(R.id.create_referral_source_selection_label);
        mServiceText = (TextView) findViewById(R.id.create_referral_service_selection_label);
        mLocationText = (TextView) findViewById(R.id.create_referral_location_selection_label);

        mCreateReferralButton = (LinearLayout) findViewById(R.id.create_referral_button);
        mCreateReferralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parseForm();
            }
        });

        mFirstNameField = (EditText) findViewById(R.id.create_referral_first_name_input);
        mLastNameField = (EditText) findViewById(R.id.create_referral_last_name_input);
        mRoomNumberField = (EditText) findViewById(R.id.create_referral_room_number_input);
        mNotesField = (EditText) findViewById(R.id.create_referral_notes_input);

        // If the user is logged in as the referral source
        if (mAccount.getGroupSlug().equals("referral-sources")) {
            // The source row and its divider are hidden, so a referral-source account never sets
            // mReferralSource on this screen.
            RelativeLayout sourceLayout = (RelativeLayout) findViewById(R.id.create_referral_source_row);
            sourceLayout.setVisibility(View.GONE);

            LinearLayout sourceDivider = (LinearLayout) findViewById(R.id.create_referral_source_divider);
            sourceDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the given form fields in the form.
     */
    private void parseForm() {
        // All fields are read fresh on every call, so tapping again after an edit re-validates
        // from scratch.
        mFirstName = mFirstNameField.getText().toString();
        mLastName = mLastNameField.getText().toString();
        mRoomNumber = mRoomNumberField.getText().toString();
        mNotes = mNotesField.getText().toString();
        mBirthday = mBirthdaySelectionText.getText().toString();
        String errorMessage = null;
        boolean validData = true;
        View focusView = null;

        // Blank optional fields become null, so the confirmation screen receives a null extra
        // instead of an empty string.
        if (mNotes.length() == 0) {
            mNotes = null;
        }
        if (mRoomNumber.length() == 0) {
            mRoomNumber = null;
        }

        // Validating a last name is required
        if (mLastName.length() == 0) {
            mLastNameField.setError(getString(R.string.error_field_required));
            focusView = mLastNameField;
            validData = false;
        }

        // Validating a first name is required
        if (mFirstName.length() == 0) {
            mFirstNameField.setError(getString(R.string.error_field_required));
            focusView = mFirstNameField;
            validData = false;
        }

        // Validating a location is required
        if (mLocation == null) {
            // Only one toast message is kept. The source check below overwrites this one, so when
            // both are missing only the source message is shown.
            errorMessage = getResources().getString(R.string.error_location_required);
            validData = false;
        }

        // If the user is logged in as referral source staff, a referral source must be selected
        if (mAccount.getGroupSlug().equals("referral-sources-staff") && mReferralSource == null) {
            // Other accounts that are not referral sources are still held back by the location
            // check, because the location row cannot be opened without a source.
            errorMessage = getResources().getString(R.string.error_referral_source_required);
            validData = false;
        }

        // If the form data is invalid
        if (!validData) {
            // Field errors and the toast can appear together. For example, an empty last name with
            // no location focuses the last-name field and also toasts the location message.
            if (focusView != null) {
                focusView.requestFocus();
            }
            // If an error message is set
            if (errorMessage != null) {
                Toast.makeText(CreateReferralActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            launchReferralConfirmationActivity();
        }
    }

    /**
     * Launches the ReferralConfirmationActivity intent.
     */
    private void launchReferralConfirmationActivity() {
        Intent intent = new Intent(this, ReferralConfirmationActivity.class);
        intent.putExtra("account", gson.toJson(mAccount));
        intent.putExtra("first_name", mFirstName);
        intent.putExtra("last_name", mLastName);
        // The birthday is sent as three ints, with the month still zero-based (March is 2). No
        // birthday keys are sent if nothing was picked.
        if (mBirthdaySelected) {
            intent.putExtra("birthday_year", mSelectedBirthday.get(Calendar.YEAR));
            intent.putExtra("birthday_month", mSelectedBirthday.get(Calendar.MONTH));
            intent.putExtra("birthday_day", mSelectedBirthday.get(Calendar.DAY_OF_MONTH));
        }
        // This is sent even when no source was picked. In that case Gson turns null into the
        // string "null".
        intent.putExtra("referral_source", gson.toJson(mReferralSource));
        intent.putExtra("location", gson.toJson(mLocation));
        // The service is optional, and its key is left out entirely when none was picked.
        if (mService != null) {
            intent.putExtra("service", gson.toJson(mService));
        }
        intent.putExtra("room_number", mRoomNumber);
        intent.putExtra("notes", mNotes);
        // Started for result so that RESULT_OK from the confirmation screen leads to MainActivity
        // in onActivityResult.
        startActivityForResult(intent, REQUEST_CONFIRMATION);
    }

    /**
     * Handles intent results from started activities.
     * @param requestCode The request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns a result other than RESULT_OK, so earlier selections stay
        // untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // REQUEST_SOURCE is started for result to get the referral source selection
                case REQUEST_SOURCE:
                    // Getting the selected referral source
                    Account account = gson.fromJson(data.getStringExtra("referral_source"), Account.class);
                    // Picking the same source again (same id) keeps the current location. Picking
                    // a different one, or the first one, resets the location.
                    if (mReferralSource == null || mReferralSource.id != account.id) {
                        mReferralSource = account;
                        // The label shows the source as "First Last".
                        mReferralSourceText.setText(String.format("%1$s %2$s", mReferralSource.firstName, mReferralSource.lastName));
                        mReferralSourceText.setTextColor(getResources().getColor(R.color.colorPrimary));

                        // Clear the previously selected values
                        mLocation = null;
                        mLocationText.setText(R.string.select);
                        mLocationText.setTextColor(getResources().getColor(R.color.disabled_black));
                    }
                    break;
                // REQUEST_SERVICE is started for result to get the service selection
                case REQUEST_SERVICE:
                    // A newly picked service replaces any earlier one and does not reset any other
                    // selection.
                    mService = gson.fromJson(data.getStringExtra("service"), Service.class);
                    mServiceText.setText(mService.name);
                    mServiceText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    break;
                // REQUEST_LOCATION is started for result to get the location selection
                case REQUEST_LOCATION:
                    // This stores the location that satisfies the location-required check in
                    // parseForm.
                    mLocation = gson.fromJson(data.getStringExtra("location"), Location.class);
                    mLocationText.setText(mLocation.name);
                    mLocationText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    break;
                // REQUEST_CONFIRMATION is started for result to launch the MainActivity intent
                case REQUEST_CONFIRMATION:
                    // Launching main intent after referral confirmation
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("account", gson.toJson(mAccount)); // Passing the account
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The toolbar's up arrow behaves like the Back key.
        onBackPressed();
        return true;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_referral, menu);
        return true;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout and home end here. The Next action runs the same validation as the bottom button.
        switch (item.getItemId()) {
            case R.id.action_logout:
                showLogoutDialog();
                return true;
            case R.id.action_home:
                launchHomeIntent();
                return true;
            case R.id.action_next:
                parseForm();
                break;
            // The home item also acts as Back. Every branch, including unknown items, reports the
            // event as consumed.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
}
