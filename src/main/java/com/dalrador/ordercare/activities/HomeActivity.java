/*
 * Shows the landing menu after login: the client logo and one row per destination. Each row
 * launches its activity with the account as JSON under "account". Which rows are visible depends
 * on the account's group slug. A started activity may return an updated account, which replaces
 * mAccount so that later launches carry it. Back and the up arrow open the logout dialog instead
 * of leaving the screen.
 */
package com.dalrador.ordercare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.request.DrawableManager;
import com.google.gson.Gson;

public class HomeActivity extends ActivityMonitoringActivity {
    private final static String TAG = "HomeActivity"; // Tag for logging
    /**
     * Every child activity is started with this one code, so a single case in onActivityResult
     * handles all returns.
     */
    private final static int REQUEST_DEFAULT = 0; // Default start activity for result request code
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private ImageView mClientImage;
    private RelativeLayout mReferPatientLayout, mMyReferralsLayout, mPendingReferralsLayout,
            mReceivedReferralsLayout, mPersonalSettingsLayout, mNotificationsLayout,
            mContactSupportLayout, mLogoutLayout;
    private LinearLayout mPendingReferralsLayoutContainer, mReceivedReferralsLayoutContainer;
    private TextView mContactSupportText;
    private Account mAccount;
    private Gson gson;
    /**
     * Created once per activity and used only to load the client logo into mClientImage.
     */
    private DrawableManager mDrawableManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setTag(TAG);
        gson = new Gson();
        mDrawableManager = new DrawableManager();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The starting intent must carry the account JSON under "account", since the layout
        // choices and every launch below depend on it.
        mAccount = gson.fromJson(extras.getString("account"), Account.class);

        mClientImage = (ImageView) findViewById(R.id.home_client_image);
        mReferPatientLayout = (RelativeLayout) findViewById(R.id.home_refer_patient_row);
        mMyReferralsLayout = (RelativeLayout) findViewById(R.id.home_my_referrals_row);
        mPendingReferralsLayout = (RelativeLayout) findViewById(R.id.home_pending_referrals_row);
        mPendingReferralsLayoutContainer = (LinearLayout) findViewById(R.id.home_pending_referrals_row_container);
        mReceivedReferralsLayout = (RelativeLayout) findViewById(R.id.home_received_referrals_row);
        mReceivedReferralsLayoutContainer = (LinearLayout) findViewById(R.id.home_received_referrals_row_container);
        mPersonalSettingsLayout = (RelativeLayout) findViewById(R.id.home_personal_settings_row);
        mNotificationsLayout = (RelativeLayout) findViewById(R.id.home_notifications_row);
        mContactSupportLayout = (RelativeLayout) findViewById(R.id.home_contact_support_row);
        mLogoutLayout = (RelativeLayout) findViewById(R.id.home_logout_row);

        // If the client logo is available
        if (mAccount.hasClientLogo()) {
            // Only called when the account has a logo. Otherwise the image view keeps its layout
            // default.
            mDrawableManager.fetchDrawableOnThread(mAccount.getClientLogo(), mClientImage);
        }

        mReferPatientLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, CreateReferralActivity.class);
                intent.putExtra("account", gson.toJson(mAccount));
                startActivityForResult(intent, REQUEST_DEFAULT);
            }
        });

        mMyReferralsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // My referrals opens MainActivity with no "filter" extra, while the pending and
                // received rows below add one.
                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                intent.putExtra("account", gson.toJson(mAccount));
                startActivityForResult(intent, REQUEST_DEFAULT);
            }
        });

        mPendingReferralsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                intent.putExtra("account", gson.toJson(mAccount));
                // The value "pending" is passed under "filter"; the received row passes "received"
                // instead.
                intent.putExtra("filter", "pending");
                startActivityForResult(intent, REQUEST_DEFAULT);
            }
        });

        mReceivedReferralsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                intent.putExtra("account", gson.toJson(mAccount));
                intent.putExtra("filter", "received");
                startActivityForResult(intent, REQUEST_DEFAULT);
            }
        });

        mPersonalSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, PersonalSettingsActivity.class);
                intent.putExtra("account", gson.toJson(mAccount));
                startActivityForResult(intent, REQUEST_DEFAULT);
            }
        });

        mNotificationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, NotificationsActivity.class);
                intent.putExtra("account", gson.toJson(mAccount));
                startActivityForResult(intent, REQUEST_DEFAULT);
            }
        });

        mContactSupportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact screen opens only if phone or email support exists for the client.
                // Otherwise a toast explains that support is unavailable.
                if (mAccount.hasClientCallSupport() || mAccount.hasClientEmailSupport()) {
                    Intent intent = new Intent(HomeActivity.this, ContactActivity.class);
                    intent.putExtra("account", gson.toJson(mAccount));
                    startActivityForResult(intent, REQUEST_DEFAULT);
                } else {
                    Toast.makeText(HomeActivity.this, R.string.error_support_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        });

        mContactSupportText = (TextView) findViewById(R.id.home_contact_support_text);
        // The client name is inserted into the format string from resources. This text is set once
        // here and is not refreshed if mAccount is later replaced.
        mContactSupportText.setText(String.format(getResources().getString(R.string.home_contact_support), mAccount.getClientName()));

        mLogoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        // If the account is a representative
        if (mAccount.getGroupSlug().equals("representatives")) {
            // Representatives lose the create and my-referrals rows but keep pending and received.
            // Every other group gets the opposite, by hiding the containers of the pending and
            // received rows.
            mReferPatientLayout.setVisibility(View.GONE);
            mMyReferralsLayout.setVisibility(View.GONE);
        } else {
            mPendingReferralsLayoutContainer.setVisibility(View.GONE);
            mReceivedReferralsLayoutContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Handles intent results from started activities.
     * @param requestCode The request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_DEFAULT:
                    // If the account is returned
                    if (data.hasExtra("account")) {
                        // Later launches carry the returned account. The logo, the row visibility
                        // and the support text are not rebuilt from it.
                        mAccount = gson.fromJson(data.getExtras().getString("account"), Account.class);
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow falls through to the logout case, so it asks to log out instead of
            // navigating up.
            case android.R.id.home:
            case R.id.action_logout:
                showLogoutDialog();
                return true;
            case R.id.action_switch_organization:
                // This activity finishes after starting the organization picker, so Back does not
                // return to the old organization's menu.
                startActivity(OrganizationSelectActivity.newIntent(this, mAccount));
                finish();
                return true;
        }
        // Unknown items are also reported as consumed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never leaves this screen directly. The user always gets the logout dialog instead.
        showLogoutDialog();
    }
}
