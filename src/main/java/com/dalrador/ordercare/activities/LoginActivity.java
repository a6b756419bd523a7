/*
 * The app's start. Signs the user in with username and password; a good account has its id kept
 * for unregistration, starts the device registration and goes on to the organization picker when
 * it has several clients, else to HomeActivity with the group's screen on top.
 */
package com.dalrador.ordercare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrador.ordercare.Ordercare;
import com.dalrador.ordercare.R;
import com.dalrador.ordercare.fcm.RegistrationIntentService;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.loopj.android.http.RequestParams;
import com.securepreferences.SecurePreferences;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LoginActivity extends ActivityMonitoringActivity {
    private static final String TAG = "LoginActivity";

    private EditText mUsernameField;
    private EditText mPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTag(TAG);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_login));

        mUsernameField = (EditText) findViewById(R.id.login_username);
        mPasswordField = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    /**
     * No home or logout items before signing in.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    private void attemptLogin() {
        String username = mUsernameField.getText().toString();
        String password = mPasswordField.getText().toString();
        View focusView = null;

        // Password is checked before username, so when both are empty both fields show errors but
        // focus ends on the username field.
        if (password.length() == 0) {
            mPasswordField.setError(getString(R.string.error_field_required));
            focusView = mPasswordField;
        }
        if (username.length() == 0) {
            mUsernameField.setError(getString(R.string.error_field_required));
            focusView = mUsernameField;
        }
        // Any empty field stops here, before a request is made.
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        Request.post(getResources().getString(R.string.login), params, new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A response the server accepted can still be refused when isValidAccount fails;
                // the user then stays on this screen with a toast.
                Account account = Ordercare.mGson.fromJson(response.toString(), Account.class);
                if (!account.isValidAccount()) {
                    Toast.makeText(LoginActivity.this, R.string.error_invalid_account, Toast.LENGTH_LONG).show();
                    return;
                }
                onSignedIn(account);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The toast shows the server's response text as it is.
                Toast.makeText(LoginActivity.this, responseString, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onSignedIn(Account account) {
        // commit writes synchronously, so the user id is stored before the registration service is
        // started on the next line.
        new SecurePreferences(this).edit()
                .putInt(getString(R.string.shared_pref_user_id), account.id)
                .commit();
        startService(new Intent(this, RegistrationIntentService.class));

        // Only more than one client leads to the picker, and this screen then finishes so back
        // does not return to it. For example, an account with two clients goes to the picker,
        // while one client, no clients or no profile goes straight to HomeActivity.
        if (account.profile != null && account.profile.clients != null && account.profile.clients.size() > 1) {
            startActivity(OrganizationSelectActivity.newIntent(this, account));
            finish();
        } else {
            // This branch does not call finish itself.
            OrganizationSelectActivity.launchHomeActivity(this, account);
        }
    }
}
