/*
 * Base of every screen. It logs the screen's lifecycle under the tag the screen sets, gives each
 * screen that makes no menu of its own the home and logout items, and holds the two shared
 * navigations: back to the HomeActivity below, and logging out through UnregistrationIntentService.
 */
package com.dalrador.ordercare.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.fcm.UnregistrationIntentService;

public class ActivityMonitoringActivity extends AppCompatActivity {
    private String mTag = "ActivityMonitoring";

    public void setTag(String tag) {
        mTag = tag;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(mTag, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(mTag, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(mTag, "onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                launchHomeIntent();
                return true;
            case R.id.action_logout:
                showLogoutDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to the HomeActivity under this screen, which still holds the account; the screens
     * above it close.
     */
    public void launchHomeIntent() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Asks to log out; on confirmation the device is unregistered and the stored ids are cleared,
     * then LoginActivity opens in a fresh task.
     */
    public void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ActivityMonitoringActivity.this, UnregistrationIntentService.class);
                        intent.putExtra("onCompleteReceiver", new ResultReceiver(new Handler()) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                Intent login = new Intent(ActivityMonitoringActivity.this, LoginActivity.class);
                                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(login);
                            }
                        });
                        startService(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
