/*
 * Shows how to reach the client's support: the page copy, the phone and toll-free numbers (a tap
 * dials them) and the opening hours. Where the client takes email support, a message typed here is
 * posted to the backend, which relays it. The account arrives as JSON under "account".
 */
package com.dalrador.ordercare.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrador.ordercare.Ordercare;
import com.dalrador.ordercare.R;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Every launcher must put the account JSON under "account", with a profile whose client has a
 * contact block, because onCreate reads through all three levels without checks.
 */
public class ContactActivity extends ActivityMonitoringActivity {
    private static final String TAG = "ContactActivity";

    /**
     * Parsed once in onCreate and read again by sendMessage for the client slug, so it is set
     * before any click handler can run.
     */
    private Account mAccount;
    /**
     * Bound even when the email layout is hidden, because sendMessage reads it and the send
     * listener exists only when email support is on.
     */
    private EditText mMessageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        setTag(TAG);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_contact);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // This line and the next read the account and its contact block with no null checks.
        mAccount = Ordercare.mGson.fromJson(getIntent().getStringExtra("account"), Account.class);
        Account.Profile.Client.Contact contact = mAccount.profile.client.contact;

        ((TextView) findViewById(R.id.contact_page_copy_text)).setText(contact.pageCopy);
        // The main number comes from the account's call-support helper, while the toll-free number
        // is read straight from the contact block; a null or empty value hides its row.
        showNumber(R.id.contact_phone_row, R.id.contact_phone_text, mAccount.getClientCallSupport());
        showNumber(R.id.contact_toll_free_row, R.id.contact_toll_free_text, contact.tollFreePhoneNumber);

        // The days array from resources must list days in the same Monday-first order as times and
        // hold no more than seven entries, since the loop runs over days.length and indexes times
        // with it.
        StringBuilder hours = new StringBuilder();
        if (contact.hours != null) {
            Account.Profile.Client.Contact.Hours h = contact.hours;
            String[] days = getResources().getStringArray(R.array.contact_days);
            String[] times = {h.monday, h.tuesday, h.wednesday, h.thursday, h.friday, h.saturday, h.sunday};
            for (int i = 0; i < days.length; i++) {
                if (times[i] != null && !times[i].equals("")) {
                    // The newline goes only before the second and later entries. For example,
                    // Monday and Tuesday "8am-6pm" with Saturday empty give "Monday:
                    // 8am-6pm\nTuesday: 8am-6pm" and no Saturday line; null hours leave the text
                    // empty.
                    hours.append(hours.length() > 0 ? "\n" : "").append(days[i]).append(": ").append(times[i]);
                }
            }
        }
        ((TextView) findViewById(R.id.contact_hours_text)).setText(hours);

        mMessageField = (EditText) findViewById(R.id.contact_message_input);
        // Without email support, the whole email layout is hidden and the send button gets no
        // listener, so no message can be posted.
        if (mAccount.hasClientEmailSupport()) {
            findViewById(R.id.contact_send_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendMessage();
                }
            });
        } else {
            findViewById(R.id.contact_email_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the number in its row, where a tap opens the dialer with it; an empty number hides
     * the row.
     */
    private void showNumber(int rowId, int textId, final String number) {
        View row = findViewById(rowId);
        // The method returns before the listener is set, so a hidden row never dials.
        if (number == null || number.equals("")) {
            row.setVisibility(View.GONE);
            return;
        }
        ((TextView) findViewById(textId)).setText(number);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A number of "555-0100" becomes "tel:555-0100"; ACTION_DIAL only fills in the
                // dialer and places no call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
            }
        });
    }

    private void sendMessage() {
        String message = mMessageField.getText().toString();
        // Only an empty field is rejected, so a message of spaces alone is still sent.
        if (message.length() == 0) {
            mMessageField.setError(getString(R.string.error_field_required));
            mMessageField.requestFocus();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("message", message);
        // The resource is a format pattern whose placeholder takes the client slug, so each
        // client's messages go to its own path.
        Request.post(String.format(getResources().getString(R.string.contact_support), mAccount.getClientSlug()), params,
                new CustomJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Toast.makeText(ContactActivity.this, R.string.success_contact, Toast.LENGTH_LONG).show();
                        // Success closes the screen and returns to the one that opened it.
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // On failure the screen and the typed message stay, so the user can send
                        // again.
                        Toast.makeText(ContactActivity.this, R.string.error_contact, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like back, popping this screen rather than starting a parent.
        onBackPressed();
        return true;
    }
}
