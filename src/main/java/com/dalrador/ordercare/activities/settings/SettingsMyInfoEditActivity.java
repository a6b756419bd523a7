/*
 * Lets the user edit the first name, last name and email of an account that arrives as JSON under
 * the "account" extra. Tapping the update row runs parseForm, which stores the field text in
 * mFirstName, mLastName and mEmail and, if both names are non-empty, calls attemptUpdate to post
 * them with the account's username. On success the server's JSON response is returned as the
 * "account" result with RESULT_OK and the screen finishes. On failure the screen stays open. A
 * progress overlay fades in when the request starts and fades out when it ends.
 */
package com.dalrador.ordercare.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.activities.ActivityMonitoringActivity;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class SettingsMyInfoEditActivity extends ActivityMonitoringActivity {
    private static final String TAG = "SettingsMyInfoEditActivity";
    /**
     * Length in milliseconds of both the fade-in and the fade-out of the progress overlay.
     */
    private static final long DURATION_FADE_ANIMATION = 250;

    private Context mContext;

    private EditText mFirstNameField;
    private EditText mLastNameField;
    private EditText mEmailField;

    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;

    private RelativeLayout mProgressView;

    /**
     * Account parsed from the launching intent; it prefills the fields, and its username is sent
     * to identify which account to update.
     */
    private Account mAccount;

    /**
     * Snapshot of the fields taken by parseForm and read by attemptUpdate, so attemptUpdate must
     * run only after parseForm has filled these.
     */
    private String mFirstName;
    private String mLastName;
    private String mEmail;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_my_info_edit);

        mContext = this;

        final Gson gson = new Gson();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings_my_info_edit);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The launching intent must carry extras with the account JSON under "account";
        // getExtras() returns null when there are no extras, and this line would then throw.
        mAccount = gson.fromJson(getIntent().getExtras().getString("account"), Account.class);
        mFirstNameField = (EditText) findViewById(R.id.settings_my_info_edit_name_first);
        mFirstNameField.setText( mAccount.firstName);

        mLastNameField = (EditText) findViewById(R.id.settings_my_info_edit_name_last);
        mLastNameField.setText(mAccount.lastName);

        mEmailField = (EditText) findViewById(R.id.settings_my_info_edit_email);
        mEmailField.setText(mAccount.email);

        LinearLayout updateAccount = (LinearLayout) findViewById(R.id.settings_my_info_edit_update);
        updateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The update request is only sent if validation passes.
                parseForm();
            }
        });

        mProgressView = (RelativeLayout) findViewById(R.id.settings_my_info_edit_progress_view);

        // FADE ANIMATIONS
        mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeInAnimation.setDuration(DURATION_FADE_ANIMATION);
        // The overlay becomes VISIBLE when the fade starts, so it is shown for the whole 250 ms
        // fade-in and stays shown afterwards.
        mFadeInAnimation.setAnimationListener( new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                mProgressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setDuration( DURATION_FADE_ANIMATION );
        // The overlay is set to GONE only when the fade ends, so the user sees it fade out before
        // it leaves the layout.
        mFadeOutAnimation.setAnimationListener( new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                mProgressView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });
    }

    /**
     * Validates the edit form and submits the account update.
     * If a name field is empty, the error is shown and no update
     * request is made.
     */
    private void parseForm()
    {
        View focusView = null;
        boolean formSuccess = true;

        // Store the current form values.

        mFirstName = mFirstNameField.getText().toString();
        mLastName = mLastNameField.getText().toString();
        mEmail = mEmailField.getText().toString();

        // Check for a last name
        if (mLastName.length() == 0 )
        {
            // Last name is checked before first name, so when both are empty the first-name check
            // overwrites focusView and focus lands on the first name field.
            mLastNameField.setError(getString(R.string.error_field_required));
            focusView = mLastNameField;
            formSuccess = false;
        }

        // Check for a first name
        if (mFirstName.length() == 0 )
        {
            mFirstNameField.setError(getString(R.string.error_field_required));
            focusView = mFirstNameField;
            formSuccess = false;
        }

        // focusView is non-null here, because every branch that clears formSuccess also sets
        // focusView; the email is not checked, so an empty email is submitted as-is.
        if (!formSuccess)
        {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();
        }
        else
        {
            attemptUpdate();
        }
    }

    /**
     * Make POST request to update the account info
     */
    private void attemptUpdate()
    {
        showProgress(true);
        // Hide the soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in this window supplies the token needed to close the keyboard; the first name
        // field is used.
        imm.hideSoftInputFromWindow(mFirstNameField.getWindowToken(), 0);

        // Create request parameters
        RequestParams params = new RequestParams();
        // The username comes from the account passed in and is not editable here; only the three
        // edited values change.
        params.put("user-username", mAccount.username);
        params.put("user-first_name", mFirstName);
        params.put("user-last_name", mLastName);
        params.put("user-email", mEmail);

        // Make request to update the account
        Request.post(getResources().getString(R.string.update_account), params, new CustomJsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                // Fades the overlay out before finishing, matching the fade-in started when the
                // request began.
                showProgress(false);
                Toast.makeText(mContext, R.string.success_edit_info, Toast.LENGTH_LONG).show();
                Intent result = new Intent();
                // The result carries the server's response body unchanged, so the caller receives
                // the updated account as JSON rather than the local values.
                result.putExtra("account", response.toString());
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e)
            {
                showProgress(false);
                // The activity stays open with the edited values still in the fields, so the user
                // can submit again.
                Toast.makeText(mContext, R.string.error_update_account, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * @param show - Boolean for if the progress spinner should be displayed
     *             Shows and hides the spinner
     */
    private void showProgress(boolean show)
    {
        // true fades the overlay in and false fades it out; each animation's listener sets the
        // matching visibility.
        if (show)
        {
            mProgressView.startAnimation(mFadeInAnimation);
        }
        else
        {
            mProgressView.startAnimation(mFadeOutAnimation);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow goes through onBackPressed, so it behaves like the back button; returning
        // true marks the navigation as handled.
        onBackPressed();
        return true;
    }
}
