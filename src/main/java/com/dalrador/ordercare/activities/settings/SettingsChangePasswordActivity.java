/*
 * Changes the signed-in user's password, then logs in again with the new password to get fresh
 * account JSON. That JSON goes back to the caller as the result. parseForm checks the three fields
 * locally and calls attemptUpdate only when all of them pass. Server field errors come from an
 * "errors" object keyed by the posted parameter names and land on the matching fields. Other
 * failures show a toast. The progress overlay fades in while a request runs and fades out when it
 * ends. If the re-login fails, the user is sent to LoginActivity.
 */
package com.dalrador.ordercare.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import com.dalrador.ordercare.activities.LoginActivity;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsChangePasswordActivity extends ActivityMonitoringActivity {
    private final static String TAG = "SettingsChangePassword";
    /**
     * Length of each fade of the progress overlay, in milliseconds.
     */
    private static final long DURATION_FADE_ANIMATION = 250;

    /**
     * Kept so anonymous listeners and callbacks can build toasts and intents.
     */
    private Context mContext;
    private Account mAccount;
    private Gson gson;

    // UI
    private EditText mCurrentPasswordField;
    private EditText mNewPasswordField;
    private EditText mConfirmPasswordField;
    private RelativeLayout mProgressView;
    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;

    // Posting data
    private String mCurrentPassword;
    private String mNewPassword;
    private String mConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_change_password);
        mContext = this;
        gson = new Gson();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings_change_password);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // So we can get the current username
        Bundle extras = getIntent().getExtras();
        mAccount = gson.fromJson(extras.getString("account"), Account.class);

        mCurrentPasswordField = (EditText) findViewById(R.id.settings_change_password_current);
        mNewPasswordField = (EditText) findViewById(R.id.settings_change_password_new);
        mConfirmPasswordField = (EditText) findViewById(R.id.settings_change_password_confirm);

        LinearLayout updateButton = (LinearLayout) findViewById(R.id.settings_change_password_update);
        mProgressView = (RelativeLayout) findViewById(R.id.settings_change_password_progress_view);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parseForm();
            }
        });

        // Visibility changes at the start of the fade-in and at the end of the fade-out, so the
        // overlay stays visible for the whole animation either way.
        mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeInAnimation.setDuration(DURATION_FADE_ANIMATION);
        mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mProgressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) { }
        });

        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setDuration(DURATION_FADE_ANIMATION);
        mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                mProgressView.setVisibility(View.GONE);
            }
        });

        // Runs the fade-out once, whose end sets GONE, so the overlay starts hidden whatever the
        // layout declares.
        showProgress(false);
    }

    private void parseForm() {
        // Store values at the time of the update attempt.
        mCurrentPassword = mCurrentPasswordField.getText().toString();
        mNewPassword = mNewPasswordField.getText().toString();
        mConfirmPassword = mConfirmPasswordField.getText().toString();

        // cancel records that any check failed; focusView is the field that should receive focus.
        boolean cancel = false;
        View focusView = null;

        // Reset errors.
        mCurrentPasswordField.setError(null);
        mNewPasswordField.setError(null);
        mConfirmPasswordField.setError(null);


        // check that password and confirm pass match
        if (!mConfirmPassword.equals(mNewPassword)) {
            mConfirmPasswordField.setError(getString(R.string.error_password_mismatch));
            focusView = mConfirmPasswordField;
            cancel = true;
        }

        // Check for a valid confirm password, if the user entered one.
        if (mConfirmPassword == null || mConfirmPassword.length() == 0) {
            mConfirmPasswordField.setError(getString(R.string.error_field_required));
            focusView = mConfirmPasswordField;
            cancel = true;
        }

        if (mNewPassword == null || mNewPassword.length() == 0) {
            mNewPasswordField.setError(getString(R.string.error_field_required));
            focusView = mNewPasswordField;
            cancel = true;
        }
        // Check for a valid current password, if the user entered one.
        if (mCurrentPassword == null || mCurrentPassword.length() == 0) {
            mCurrentPasswordField.setError(getString(R.string.error_field_required));
            focusView = mCurrentPasswordField;
            cancel = true;
        }

        // There was an error; don't attempt update and focus the first
        // form field with an error.
        if (cancel) {
            // focusView is set by every branch that sets cancel, so it is not null here.
            focusView.requestFocus();
        } else {
            attemptUpdate();
        }
    }

    /**
     * Shows the overlay, hides the keyboard, and posts the change; the success path chains a
     * second request.
     */
    private void attemptUpdate() {
        showProgress(true);
        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCurrentPasswordField.getWindowToken(), 0);
        RequestParams params = new RequestParams();
        // These keys also name the arrays read from the server's "errors" object by the parse
        // methods.
        params.put("old_password", mCurrentPassword);
        params.put("new_password1", mNewPassword);
        params.put("new_password2", mConfirmPassword);

        Request.post(getResources().getString(R.string.update_password), params,
                new CustomJsonHttpResponseHandler(true) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Fetch the auth token with the new password
                        RequestParams params = new RequestParams();
                        params.put("username", mAccount.username);
                        params.put("password", mNewPassword);

                        Request.post(getResources().getString(R.string.login), params, new CustomJsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                               Toast.makeText(mContext, R.string.success_change_password, Toast.LENGTH_LONG).show();
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("account", response.toString());
                                setResult(RESULT_OK, returnIntent);
                                // The result is RESULT_OK only on this path; leaving any other way
                                // keeps the default cancelled result.
                                finish();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                showProgress(false);
                                Toast.makeText(mContext, R.string.settings_change_password_error_refreshing, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                        // Starts as an empty object, so a response without "errors", or no response
                        // at all, still lets the three parsers run; each then finds no key and only
                        // prints the trace.
                        JSONObject errors = new JSONObject();
                        try {
                            errors = errorResponse.getJSONObject("errors");
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, R.string.error_update_account, Toast.LENGTH_LONG).show();
                        }

                        // Called from the bottom field up; each parser that finds an error
                        // requests focus, so the topmost field with a server error keeps it.
                        parseConfirmPasswordErrors(errors);
                        parseNewPasswordErrors(errors);
                        parseCurrentPasswordErrors(errors);

                        showProgress(false);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Non-JSON response, so just show a general error
                        Log.e(TAG, "Received incorrect response type, showing generic error");
                        Toast.makeText(mContext, R.string.error_update_account, Toast.LENGTH_LONG).show();
                        showProgress(false);
                    }
                });
    }
    /**
     * Each parse method takes the "message" of the first entry in the array under its key; a
     * missing key, an empty array or a missing message throws JSONException, which is caught and
     * leaves the field unchanged.
     */
    private void parseCurrentPasswordErrors(JSONObject errors) {
        String error;
        try {
            error = errors.getJSONArray("old_password").getJSONObject(0).getString("message");
            mCurrentPasswordField.setError(error);
            mCurrentPasswordField.requestFocus();
        } catch (JSONException e) {
            /**
             * Not all requests will have errors for this field, so don't sweat the ones that don't
             */
            e.printStackTrace();
        }
    }
    private void parseNewPasswordErrors(JSONObject errors) {
        String error;
        try {
            error = errors.getJSONArray("new_password1").getJSONObject(0).getString("message");
            mNewPasswordField.setError(error);
            mNewPasswordField.requestFocus();
        } catch (JSONException e) {
            /**
             * Not all requests will have errors for this field, so don't sweat the ones that don't
             */
            e.printStackTrace();
        }
    }
    private void parseConfirmPasswordErrors(JSONObject errors) {
        String error;
        try {
            error = errors.getJSONArray("new_password2").getJSONObject(0).getString("message");
            mConfirmPasswordField.setError(error);
            mConfirmPasswordField.requestFocus();
        } catch (JSONException e) {
            /**
             * Not all requests will have errors for this field, so don't sweat the ones that don't
             */
            e.printStackTrace();
        }
    }
    /**
     * Fades the progress overlay in or out.
     */
    private void showProgress(boolean show) {
        // Uses the shared animations, whose listeners handle the visibility switch.
        if (show) {
            mProgressView.startAnimation(mFadeInAnimation);
        } else {
            mProgressView.startAnimation(mFadeOutAnimation);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back, without setting a result.
        onBackPressed();
        return true;
    }
}
