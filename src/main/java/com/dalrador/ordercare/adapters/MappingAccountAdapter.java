/*
 * Displays Account objects as mapping_account_widget rows, showing each account's full name and
 * email address. Rows get no click listener, so the list only shows the accounts and returns
 * nothing to its caller. The constructor casts its context to Activity, so the context must be an
 * Activity.
 */
package com.dalrador.ordercare.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.models.Account;
import com.google.gson.Gson;

import java.util.List;

public class MappingAccountAdapter extends ArrayAdapter {

    private final String TAG = "MappingAccountAdapter";
    private final Context context;
    private final Activity activity;
    private List<Account> accounts;
    private Gson gson;

    private TextView mDisplayNameText;
    private TextView mEmailText;

    public MappingAccountAdapter(Context context, List<Account> accounts) {
        super(context, R.layout.mapping_account_widget, accounts);
        this.context = context;
        // This cast throws ClassCastException for a context that is not an Activity.
        activity = (Activity) context;
        this.accounts = accounts;
        gson = new Gson();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                                .LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is never reused.
        View rowView = inflater.inflate(R.layout.mapping_account_widget, parent, false);

        mDisplayNameText = (TextView) rowView.findViewById(R.id.account_name);
        // Joins first and last name with a single space, so first "Ana" and last "Lee" give "Ana
        // Lee". A null part prints as the text "null".
        String name = String.format("%1$s %2$s",
                accounts.get(position).firstName, accounts.get(position).lastName);
        mDisplayNameText.setText(name);

        mEmailText = (TextView) rowView.findViewById(R.id.account_email);
        // The email is shown exactly as it is stored, with no formatting.
        mEmailText.setText(accounts.get(position).email);

        return rowView;
    }

}
