/*
 * Shows the username, name and email of the account passed in as a JSON extra. Tapping the name or
 * email row opens SettingsMyInfoEditActivity with the current account. When that screen returns
 * RESULT_OK, its "account" extra replaces the held account and the name and email labels refresh.
 * Leaving by back or up always returns the current account with RESULT_OK, so the caller receives
 * any edits.
 */
package com.dalrador.ordercare.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.activities.ActivityMonitoringActivity;
import com.dalrador.ordercare.models.Account;
import com.google.gson.Gson;

public class SettingsMyInfoActivity extends ActivityMonitoringActivity {
    private final static String TAG = "SettingsMyInfoActivity";
    /**
     * One request code shared by both rows, since both open the same edit screen.
     */
    private static final int REQUEST_DEFAULT = 0;

    private Context mContext;
    private Account mAccount;
    private Gson gson;

    private TextView mNameText;
    private TextView mEmailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_my_info);
        mContext = this;
        gson = new Gson();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings_my_info);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // So we can fill the forms; a recreated screen reads the account it saved, edits included
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mAccount = gson.fromJson(extras.getString("account"), Account.class);

        RelativeLayout nameRow = (RelativeLayout) findViewById(R.id.settings_name_row);
        nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SettingsMyInfoEditActivity.class);
                intent.putExtra("account", gson.toJson(mAccount));
                startActivityForResult(intent, REQUEST_DEFAULT);
            }
        });
        RelativeLayout emailRow = (RelativeLayout) findViewById(R.id.settings_email_row);
        emailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SettingsMyInfoEditActivity.class);
                intent.putExtra("account", gson.toJson(mAccount));
                startActivityForResult(intent, REQUEST_DEFAULT);
            }
        });

        ((TextView)findViewById(R.id.settings_username_selection_label)).setText(mAccount.username);
        mNameText = (TextView)findViewById(R.id.settings_name_selection_label);
        // For example, firstName "A" and lastName "B" give "A B"; a null part prints as "null".
        mNameText.setText(String.format("%1$s %2$s", mAccount.firstName, mAccount.lastName));
        mEmailText = (TextView)findViewById(R.id.settings_email_selection_label);
        mEmailText.setText(mAccount.email);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Did the request modify and save changes
        if (resultCode == RESULT_OK) {
            mAccount = gson.fromJson(data.getStringExtra("account"), Account.class);
        }
        // Can handle other codes too if we use them
        switch(requestCode) {
            // Labels refresh even on a cancelled result, and then just show the unchanged account
            // again.
            case REQUEST_DEFAULT:
                mNameText.setText(String.format("%1$s %2$s", mAccount.firstName, mAccount.lastName));
                mEmailText.setText(mAccount.email);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("account", gson.toJson(mAccount));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // onBackPressed is overridden below, so up also returns the account as the result.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK with the current account JSON, whether or not anything was
        // edited.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("account", gson.toJson(mAccount));
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
