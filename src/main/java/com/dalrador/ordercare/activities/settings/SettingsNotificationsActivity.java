/*
 * Lets the user turn notifications on or off for an account that arrives as JSON under the
 * "account" extra. The switch starts from the account's current setting, and tapping its
 * surrounding row toggles it. Tapping the submit row posts the switch state. On success the local
 * account copy is updated and returned as JSON with RESULT_OK, and the screen finishes. On failure
 * a toast is shown and the screen stays open. A progress overlay fades in while the request runs
 * and fades out when it ends.
 */
package com.dalrador.ordercare.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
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

public class SettingsNotificationsActivity extends ActivityMonitoringActivity {
    private static final String TAG = "SettingsNotificationsAc";
    /**
     * Length in milliseconds of both progress-overlay fades.
     */
    private static final long DURATION_FADE_ANIMATION = 250;

    private Context mContext;
    private Gson gson;

    private Switch mEnableNotificationsSwitch;

    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;

    private LinearLayout mSubmitNotificationSettingsLayout;

    private RelativeLayout mEnableNotificationsLayout;
    private RelativeLayout mProgressView;

    private TextView mMessageText;

    private Account mAccount;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notifications);

        mContext = this;
        gson = new Gson();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings_notifications);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The launching intent must carry extras with the account JSON under "account";
        // getExtras() returns null when there are no extras.
        mAccount = gson.fromJson(getIntent().getExtras().getString("account"), Account.class);
        mProgressView = (RelativeLayout) findViewById(R.id.settings_notifications_progress_view);

        mEnableNotificationsLayout = (RelativeLayout) findViewById(R.id.settings_enable_notifications_layout);
        mEnableNotificationsSwitch = (Switch) findViewById(R.id.settings_enable_notifications_switch);
        mEnableNotificationsSwitch.setChecked(mAccount.getEnableNotifications());

        // A tap anywhere on the row flips the switch, so the whole row acts as the touch target;
        // nothing is sent until the submit row is tapped.
        mEnableNotificationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view)
            {
                mEnableNotificationsSwitch.toggle();
            }
        });

        mSubmitNotificationSettingsLayout = (LinearLayout) findViewById(R.id.settings_notifications_update);

        mSubmitNotificationSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view)
            {
                updateNotificationSettings();
            }
        });

        // FADE ANIMATIONS
        mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeInAnimation.setDuration(DURATION_FADE_ANIMATION);
        mFadeInAnimation.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The overlay becomes visible as the fade-in starts, so it is shown for the whole
                // fade.
                mProgressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setDuration( DURATION_FADE_ANIMATION );
        mFadeOutAnimation.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The overlay is removed from the layout only once the fade-out has finished.
                mProgressView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        mMessageText = (TextView) findViewById(R.id.settings_enable_notifications_message);
        // The explanatory message is formatted with the account's client name.
        mMessageText.setText(String.format(getResources().getString(R.string.settings_notification_settings_message), mAccount.getClientName()));

        // Runs the fade-out once at startup; its end listener sets the overlay to GONE, so the
        // screen opens with the overlay hidden.
        showProgress(false);
    }

    private void updateNotificationSettings() {

        showProgress(true);

        RequestParams params = new RequestParams();
        // Sends the switch's current state as a boolean parameter.
        params.put("enable_notifications", mEnableNotificationsSwitch.isChecked());

        Request.post(getResources().getString(R.string.update_notification_settings), params, new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                // The local account is updated from the switch's state when the response arrives,
                // and only on success, so a failed request leaves it as it was.
                mAccount.setEnableNotifications(mEnableNotificationsSwitch.isChecked());
                showProgress(false);

                Toast.makeText(mContext, R.string.success_update_notification_settings, Toast.LENGTH_LONG).show();

                final Intent result = new Intent();
                // Returns the whole account as JSON, not just the flag, so the caller can replace
                // its copy.
                result.putExtra("account", gson.toJson(mAccount));
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                Toast.makeText(mContext, R.string.error_update_notification_settings, Toast.LENGTH_LONG).show();
                showProgress(false);
            }
        });
    }

    private void showProgress(boolean show)
    {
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
