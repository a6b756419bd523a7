/*
 * Lets the user pick one of the account's clients and then moves on with the updated account. The
 * account arrives as JSON under KEY_ACCOUNT, which newIntent writes and onCreate reads; getData
 * then adds one OrganizationSelectView per client, marks the current one and hides the loader.
 * Choosing a view stores that client as profile.client, and launchHomeActivity starts HomeActivity
 * followed by a second screen chosen by the group slug, then finishes.
 */
package com.dalrador.ordercare.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalrador.ordercare.Ordercare;
import com.dalrador.ordercare.R;
import com.dalrador.ordercare.listeners.OrganizationSelectedListener;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.views.OrganizationSelectView;

public class OrganizationSelectActivity extends ActivityMonitoringActivity {
    private static final String KEY_ACCOUNT = "account";

    private Account mAccount;
    private LinearLayout mChildContainer;
    private FrameLayout mOverlayLoader;

    /**
     * Builds the intent whose KEY_ACCOUNT extra onCreate decodes with the same Gson instance.
     */
    public static Intent newIntent(Context context, Account account) {
        Intent intent = new Intent(context, OrganizationSelectActivity.class);
        intent.putExtra(KEY_ACCOUNT, Ordercare.mGson.toJson(account));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_select);
        Toolbar toolBar = findViewById(R.id.toolbar_organization_select_activity);
        setSupportActionBar(toolBar);

        // Without the extra, mAccount stays null: getData adds no views and the selection listener
        // does nothing.
        if (getIntent().hasExtra(KEY_ACCOUNT)){
            mAccount = Ordercare.mGson.fromJson(getIntent().getStringExtra(KEY_ACCOUNT), Account.class);
        }

        initViews();
        getData();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The result of findItem is used directly, so the menu must already contain action_home by
        // this point.
        menu.findItem(R.id.action_home).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }


    private void initViews() {
        mChildContainer = findViewById(R.id.organization_select_child_container);
        mOverlayLoader = findViewById(R.id.organization_select_overlay_loader);
    }

    private void getData() {
        // A single listener is shared by every client view; the chosen client is passed in by the
        // view.
        OrganizationSelectedListener listener = new OrganizationSelectedListener() {
            @Override
            public void onOrganizationSelected(Account.Profile.Client client) {
                // A null account or profile makes a selection do nothing, so no activity is
                // launched.
                if (mAccount != null && mAccount.profile != null) {
                    mAccount.profile.client = client;

                    Log.i("OrgSelectActivity", "Launching HomeActivity with updated account: ");
                    Log.i("OrgSelectActivity", Ordercare.mGson.toJson(mAccount));

                    launchHomeActivity(OrganizationSelectActivity.this, mAccount);
                }
            }
        };

        if (mAccount != null && mAccount.profile != null && mAccount.profile.clients != null) {
            for (Account.Profile.Client client : mAccount.profile.clients) {
                boolean selected = false;

                // The current client is marked by matching id; when profile.client is null, no
                // view starts out selected.
                if (mAccount.profile.client != null && client.id == mAccount.profile.client.id) {
                    selected = true;
                }

                OrganizationSelectView organizationSelectView = new OrganizationSelectView(this);
                organizationSelectView.setData(client, selected);
                organizationSelectView.setOrganizationSelectedListener(listener);
                mChildContainer.addView(organizationSelectView);
            }
        }
        // The loader is hidden even when no client views were added.
        mOverlayLoader.setVisibility(View.GONE);
    }

    /**
     * Also called by LoginActivity for an account with a single client.
     */
    static void launchHomeActivity(Activity activity, Account account) {
        // Launch the home activity
        Intent homeIntent = new Intent(activity, HomeActivity.class);
        homeIntent.putExtra("account", Ordercare.mGson.toJson(account));
        activity.startActivity(homeIntent);

        // HomeActivity is started first, so the screen chosen here opens on top of it. The
        // "representatives" slug leads to MainActivity; any other slug leads to
        // CreateReferralActivity.
        if (account.getGroupSlug().equals("representatives")) {
            Intent mainIntent = new Intent(activity, MainActivity.class);
            mainIntent.putExtra("account", Ordercare.mGson.toJson(account));
            // The "received" filter extra is sent only on the representatives path.
            mainIntent.putExtra("filter", "received");
            activity.startActivity(mainIntent);
        } else {
            Intent referralIntent = new Intent(activity, CreateReferralActivity.class);
            referralIntent.putExtra("account", Ordercare.mGson.toJson(account));
            activity.startActivity(referralIntent);
        }

        // Finishing removes this screen, so Back does not return to the selection.
        activity.finish();
    }
}
