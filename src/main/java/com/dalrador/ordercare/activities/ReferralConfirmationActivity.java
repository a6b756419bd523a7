/*
 * Shows the referral details gathered on the previous screen and, on confirmation, posts them to
 * the server as a new referral. onCreate reads every field from the intent extras, with the
 * account, location, service and referral source as Gson JSON strings, and fills in read-only text
 * views. Either the create button or the create menu item calls createReferral, which fades in a
 * progress overlay and disables both controls while the request runs. Success shows a message and
 * finishes with RESULT_OK. Failure shows an error, hides the overlay and re-enables the controls
 * so the user can retry.
 */
package com.dalrador.ordercare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.models.Location;
import com.dalrador.ordercare.models.Service;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ReferralConfirmationActivity extends ActivityMonitoringActivity {
    private static final String TAG = "ReferralConfirmationAct";
    /**
     * The length of the progress overlay's fade in or out, in milliseconds.
     */
    private static final long DURATION_FADE_ANIMATION = 250;

    private Gson gson;

    private Account mAccount;
    private Account mReferralSource;
    private Location mLocation;
    private Service mService;

    private String mFirstName;
    private String mLastName;
    private String mRoomNumber;
    private String mNotes;

    private int mBirthdayYear;
    private int mBirthdayMonth;
    private int mBirthdayDay;

    private Calendar mSelectedBirthday;

    /**
     * This is true only when the intent carried a birthday. It decides whether date_of_birth is
     * sent.
     */
    private boolean mBirthdaySelected = false;

    private TextView mBirthdayText;

    private TextView mFirstNameText;
    private TextView mLastNameText;
    private TextView mReferralSourceText;
    private TextView mLocationText;
    private TextView mServiceText;
    private TextView mRoomNumberText;
    private TextView mNotesText;

    private RelativeLayout mProgressView;
    private LinearLayout mCreateReferralButton;

    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;

    private MenuItem mCreateReferralMenuItem;
    /**
     * The enabled state for the create menu item, applied in onPrepareOptionsMenu after each
     * invalidateOptionsMenu call.
     */
    private boolean mCreateReferralMenuItemEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_confirmation);

        // INIT GSON
        gson = new Gson();

        // INIT TOOLBAR
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_referral_confirmation);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // INIT VARIABLES FROM INTENT EXTRAS
        Bundle extras = getIntent().getExtras();
        mAccount = gson.fromJson(extras.getString("account"), Account.class);
        mFirstName = extras.getString("first_name");
        mLastName = extras.getString("last_name");

        // A missing birthday_year reads as the fallback -1, which marks "no birthday given". Month
        // and day are read only when a year is present.
        if (extras.getInt("birthday_year", -1) != -1) {
            mBirthdaySelected = true;
            mBirthdayYear = extras.getInt("birthday_year");
            mBirthdayMonth = extras.getInt("birthday_month");
            mBirthdayDay = extras.getInt("birthday_day");

            // The display format gives, for example, year 1950, month 2, day 7 as "Mar 7, 1950".
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");
            mSelectedBirthday = Calendar.getInstance();
            // Calendar months count from zero, so birthday_month is used as given. A value of 2
            // means March.
            mSelectedBirthday.set(mBirthdayYear, mBirthdayMonth, mBirthdayDay);

            mBirthdayText = (TextView) findViewById(R.id.referral_confirmation_birthday_text);
            mBirthdayText.setText(formatter.format(mSelectedBirthday.getTime()));
        }

        // A referral source is parsed only for the "referral-sources-staff" group, since that
        // group refers on behalf of another account.
        if (mAccount.getGroupSlug().equals("referral-sources-staff")) {
            mReferralSource = gson.fromJson(extras.getString("referral_source"), Account.class);
        }

        mLocation = gson.fromJson(extras.getString("location"), Location.class);

        // The service is optional. When absent, mService stays null, the service text is left
        // empty, and no service param is sent.
        if (getIntent().hasExtra("service")) {
            mService = gson.fromJson(extras.getString("service"), Service.class);
        }

        mRoomNumber = extras.getString("room_number");
        mNotes = extras.getString("notes");

        // INIT TEXTVIEWS
        mFirstNameText = (TextView) findViewById(R.id.referral_confirmation_first_name_text);
        mLastNameText = (TextView) findViewById(R.id.referral_confirmation_last_name_text);
        mReferralSourceText = (TextView) findViewById(R.id.referral_confirmation_referral_source_text);
        mLocationText = (TextView) findViewById(R.id.referral_confirmation_location_text);
        mServiceText = (TextView) findViewById(R.id.referral_confirmation_service_text);
        mRoomNumberText = (TextView) findViewById(R.id.referral_confirmation_room_number_text);
        mNotesText = (TextView) findViewById(R.id.referral_confirmation_notes_text);

        // POPULATE TEXTVIEWS
        mFirstNameText.setText(mFirstName);
        mLastNameText.setText(mLastName);
        // The location is shown as its name followed by its formatted address in parentheses.
        mLocationText.setText(String.format("%1$s (%2$s)", mLocation.name, mLocation.getFormattedAddress()));

        if (mService != null) {
            mServiceText.setText(mService.name);
        }

        // Room number and notes are set only when present. Otherwise the views keep their layout
        // defaults.
        if (mRoomNumber != null) {
            mRoomNumberText.setText(mRoomNumber);
        }

        if (mNotes != null) {
            mNotesText.setText(mNotes);
        }

        // REMOVE REFERRAL SOURCE ROW IF CURRENT ACCOUNT IS A REFERRAL SOURCE
        if (mAccount.getGroupSlug().equals("referral-sources")) {
            RelativeLayout referralSourceRow = (RelativeLayout) findViewById(R.id.referral_confirmation_referral_source_row);
            LinearLayout referralSourceDivider = (LinearLayout) findViewById(R.id.referral_confirmation_referral_source_divider);

            referralSourceRow.setVisibility(View.GONE);
            referralSourceDivider.setVisibility(View.GONE);
        } else {
            // OTHERWISE, POPULATE INFORMATION
            mReferralSourceText.setText(String.format("%1$s %2$s", mReferralSource.firstName, mReferralSource.lastName));
        }

        // INIT LAYOUTS
        mCreateReferralButton = (LinearLayout) findViewById(R.id.referral_confirmation_create_referral_button);

        // SET LISTENERS
        mCreateReferralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createReferral();
            }
        });

        // INIT FADE IN ANIMATION
        mFadeInAnimation = new AlphaAnimation(0, 1);
        mFadeInAnimation.setDuration(DURATION_FADE_ANIMATION);
        mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The overlay becomes visible as the fade-in starts, so it does not stay hidden
                // while fading in.
                mProgressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        // INIT FADE OUT ANIMATION
        mFadeOutAnimation = new AlphaAnimation(1, 0);
        mFadeOutAnimation.setDuration(DURATION_FADE_ANIMATION);
        mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The overlay is set to GONE only after the fade-out finishes, so it still blocks
                // touches until then.
                mProgressView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // mProgressView is looked up after the listeners are attached. This works because the
        // listeners run only once an animation starts, which happens in createReferral.
        mProgressView = (RelativeLayout) findViewById(R.id.referral_confirmation_progress_view);
    }

    /**
     * Builds the form params and posts them to the create_referral URL, which is formatted with
     * the account's client slug. The request's response handler either finishes the screen or
     * restores the controls.
     */
    private void createReferral() {
        // SHOW LOADER AND UPDATE BUTTONS
        showCreateReferralLoader();
        // Both the create button and the menu item are disabled before the request goes out, which
        // keeps a second tap from sending a duplicate referral. Only the failure path turns them
        // back on.
        setCreateButtonsInactive();

        // ASSEMBLE FORM PARAMS
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        RequestParams params = new RequestParams();

        params.put("patient_first_name", mFirstName);
        params.put("patient_last_name", mLastName);

        if (mBirthdaySelected) {
            params.put("date_of_birth", dateFormat.format(mSelectedBirthday.getTime()));
        }

        params.put("location", mLocation.id);

        if (mService != null) {
            params.put("service", mService.id);
        }

        params.put("room_number", mRoomNumber);
        params.put("notes", mNotes);

        // This uses the same group test as onCreate, so referral_source is sent only when
        // mReferralSource was parsed.
        if (mAccount.getGroupSlug().equals("referral-sources-staff")) {
            params.put("referral_source", mReferralSource.id);
        }

        // CREATE REFERRAL
        Request.post(String.format(getResources().getString(R.string.create_referral), mAccount.getClientSlug()),
                params, new CustomJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Toast.makeText(ReferralConfirmationActivity.this,
                                R.string.success_create_referral, Toast.LENGTH_LONG)
                                .show();

                        // An empty RESULT_OK intent tells the caller that the referral was
                        // created.
                        setResult(RESULT_OK, new Intent());
                        finish();
                        hideCreateReferralLoader();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                        Toast.makeText(ReferralConfirmationActivity.this,
                                R.string.error_create_referral, Toast.LENGTH_LONG)
                                .show();
                        // The order here restores the screen for another try: the overlay fades
                        // out and both create controls become active again.
                        hideCreateReferralLoader();
                        setCreateButtonsActive();
                    }
                });
    }

    /**
     * Starting the animation on the overlay is what makes it visible, through the fade-in's start
     * listener.
     */
    private void showCreateReferralLoader() {
        mProgressView.startAnimation(mFadeInAnimation);
    }

    private void hideCreateReferralLoader() {
        mProgressView.startAnimation(mFadeOutAnimation);
    }

    /**
     * invalidateOptionsMenu leads to onPrepareOptionsMenu, which copies the flag onto the menu
     * item.
     */
    private void setCreateButtonsActive() {
        mCreateReferralButton.setClickable(true);
        mCreateReferralMenuItemEnabled = true;
        invalidateOptionsMenu();
    }

    private void setCreateButtonsInactive() {
        mCreateReferralButton.setClickable(false);
        mCreateReferralMenuItemEnabled = false;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // INFLATE MENU LAYOUT
        getMenuInflater().inflate(R.menu.menu_referral_confirmation, menu);

        // The item is cached so that onPrepareOptionsMenu can enable or disable it without looking
        // it up again.
        mCreateReferralMenuItem = menu.findItem(R.id.action_create);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // HANDLE MENU OPTION SELECTIONS
        switch (item.getItemId()) {
            // This case breaks out to the shared return true below, after the back handling has
            // finished the screen.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_logout:
                showLogoutDialog();
                return true;
            case R.id.action_home:
                launchHomeIntent();
                return true;
            // This takes the same path as the create button. While a request is running the item
            // is disabled, so this case is not reached then.
            case R.id.action_create:
                createReferral();
                break;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This applies the flag set by setCreateButtonsActive or setCreateButtonsInactive each
        // time the menu is prepared.
        mCreateReferralMenuItem.setEnabled(mCreateReferralMenuItemEnabled);

        super.onPrepareOptionsMenu(menu);
        return true;
    }
}
