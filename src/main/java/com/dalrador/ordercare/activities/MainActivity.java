/*
 * Shows a paged list of referrals for the account passed in as JSON, optionally limited to a
 * "pending" or "received" filter and a date range chosen with two date pickers. getReferrals
 * resets the list and fetches page 1. The scroll listener then calls getMoreReferrals to append
 * later pages while the server reports more pages. Both fetch methods build the same query from
 * shared fields: the account id, the filter and the "locked" dates. The picker dates are copied
 * into those locked dates only when the update button accepts them. Three views (progress, no
 * content, list) are switched so that one of them is visible after each load.
 */
package com.dalrador.ordercare.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.adapters.ReferralAdapter;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.models.Referral;
import com.dalrador.ordercare.models.responses.ReferralResponse;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends ActivityMonitoringActivity {

    private static final String TAG = "MainActivity";

    // Request Identifier for creating a referral
    private static final int REQUEST_CREATE_REFERRAL = 0;
    private static final int REQUEST_SETTINGS = 1;

    // Current account information
    private Account mAccount;

    // Defined REST request parameters
    private static final int REQUEST_LIMIT = 10;
    /**
     * Number of items from the end of the list at which the next page is requested while scrolling
     * down.
     */
    private static final int LIST_LOAD_BUFFER = 20;

    // ListView
    private List<Referral> mReferrals;
    /**
     * mReferrals is the same list instance handed to the adapter, so it is only cleared or
     * appended to, never replaced, and each change is followed by notifyDataSetChanged.
     */
    private ListView mReferralList;
    private ReferralAdapter mReferralAdapter;
    private RelativeLayout mReferralProgressLayout;
    private LinearLayout mReferralNoContentLayout;
    /**
     * Set from the paginator after each load; while true the scroll listener may ask for another
     * page.
     */
    private boolean mReferralListPagesRemaining = false;
    /**
     * Guards against firing a second page request while one is still in flight; cleared on success
     * or failure of getMoreReferrals, or by getReferrals, which drops the answer of one in flight.
     */
    private boolean mLoadingMoreReferrals = false;
    /**
     * Next page number for getMoreReferrals; getReferrals sets it to 2 because it fetches page 1
     * itself.
     */
    private int mCurrentPage = 1;
    /**
     * Counts getReferrals calls; an answer to a request made before the latest getReferrals
     * belongs to the list that it cleared and is dropped.
     */
    private int mListLoads = 0;

    // Referral List Filters
    private Calendar mFilterStart;
    /**
     * Start/End hold what the pickers currently show, while the Locked copies hold what was last
     * accepted by the update button and are the only dates sent to the server, so the picker can
     * change without affecting paging of the list already shown.
     */
    private Calendar mFilterEnd;
    private Calendar mLockedFilterStart;
    private Calendar mLockedFilterEnd;
    /**
     * The Locked...Set flags are never cleared in this code, so once a date filter is applied it
     * stays in every later request.
     */
    private boolean mFilterStartSet = false;
    private boolean mFilterEndSet = false;
    private boolean mLockedFilterStartSet = false;
    private boolean mLockedFilterEndSet = false;
    /**
     * True only when the launching intent had a "filter" extra; otherwise no "filter" parameter is
     * sent.
     */
    private boolean mFilterExists = false;

    private String mFilter;
    private LinearLayout mFilterStartLayout;
    private LinearLayout mFilterEndLayout;
    private TextView mFilterStartText;
    private TextView mFilterEndText;
    private LinearLayout mFilterUpdateButton;

    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTag(TAG);

        gson = new Gson();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));



        // Referral List Types
        if(getIntent().hasExtra("filter")) {
            mFilterExists = true;

            // Any value other than "pending" is treated as "received".
            if (getIntent().getExtras().getString("filter").equals("pending")) {
                mFilter = "pending";
                toolbar.setTitle(R.string.title_activity_main_pending);
            } else {
                mFilter = "received";
                toolbar.setTitle(R.string.title_activity_main_received);
            }
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Get Current Account Information
        mAccount = gson.fromJson(getIntent().getExtras().getString("account"), Account.class);

        mReferralList = (ListView) findViewById(R.id.referral_list_listview);
        mReferrals = new ArrayList<Referral>();
        mReferralAdapter = new ReferralAdapter(this, mReferrals);
        mReferralList.setAdapter(mReferralAdapter);
        mReferralList.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Remembers the previous first visible position so loading is only triggered when
            // scrolling down.
            private int mLastFirstVisibleItem;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Check if there are still more referrals to load
                if (mReferralListPagesRemaining && !mLoadingMoreReferrals) {
                    if (mLastFirstVisibleItem < firstVisibleItem) {
                        // Example: 30 items loaded, first visible 5, 8 visible: 13 > 30 - 20 = 10,
                        // so the next page loads. With only 10 items the threshold is -10, so any
                        // downward scroll qualifies.
                        if ((firstVisibleItem + visibleItemCount) > (totalItemCount - LIST_LOAD_BUFFER)) {
                            getMoreReferrals();
                        }
                    }
                }

                mLastFirstVisibleItem = firstVisibleItem;
            }

        });

        mReferralProgressLayout = (RelativeLayout) findViewById(R.id.referral_list_loader_container);
        mReferralNoContentLayout = (LinearLayout) findViewById(R.id.referral_list_no_content_layout);

        // Referral List Filters
        mFilterStartText = (TextView) findViewById(R.id.referral_list_filter_start);
        mFilterEndText = (TextView) findViewById(R.id.referral_list_filter_end);
        mFilterStartLayout = (LinearLayout) findViewById(R.id.referral_list_filter_start_layout);
        mFilterEndLayout = (LinearLayout) findViewById(R.id.referral_list_filter_end_layout);

        final SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");

        // All four calendars start at the current date and time; set(year, month, day) later
        // changes only the date part, keeping that time of day.
        mFilterStart = Calendar.getInstance();
        mFilterStart.setTime(new Date());
        mFilterEnd = Calendar.getInstance();
        mFilterEnd.setTime(new Date());
        mLockedFilterStart = Calendar.getInstance();
        mLockedFilterStart.setTime(new Date());
        mLockedFilterEnd = Calendar.getInstance();
        mLockedFilterEnd.setTime(new Date());

        // Create a callback for when start and end date are selected
        final DatePickerDialog.OnDateSetListener filterStartSelectedCallback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                mFilterStartSet = true;
                // DatePicker and Calendar both use zero-based months, so the values are passed
                // through unchanged.
                mFilterStart.set(year, month, day);
                mFilterStartText.setText(formatter.format(mFilterStart.getTime()));
                mFilterStartText.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        };

        mFilterStartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(MainActivity.this,
                        filterStartSelectedCallback,
                        mFilterStart.get(Calendar.YEAR),
                        mFilterStart.get(Calendar.MONTH),
                        mFilterStart.get(Calendar.DAY_OF_MONTH))
                        .show();
            }
        });

        // Create a callback for when start and end date are selected
        final DatePickerDialog.OnDateSetListener filterEndSelectedCallback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                mFilterEndSet = true;
                mFilterEnd.set(year, month, day);
                mFilterEndText.setText(formatter.format(mFilterEnd.getTime()));
                mFilterEndText.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        };

        mFilterEndLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(MainActivity.this,
                        filterEndSelectedCallback,
                        mFilterEnd.get(Calendar.YEAR),
                        mFilterEnd.get(Calendar.MONTH),
                        mFilterEnd.get(Calendar.DAY_OF_MONTH))
                        .show();
            }
        });

        mFilterUpdateButton = (LinearLayout) findViewById(R.id.referral_list_filter_button);

        mFilterUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check if at least one of the dates was selected
                // (if neither were selected don't perform any actions)
                if (!mFilterStartSet && !mFilterEndSet) {
                    Toast.makeText(MainActivity.this, R.string.error_filter_dates_not_selected, Toast.LENGTH_LONG).show();
                } else {
                    // Proceed to update the list based on the filters

                    // Check if Start Date is later than the End date
                    // Only need to check the scenario where both start
                    // and end date are set because default is today
                    if (mFilterStartSet && mFilterEndSet && mFilterStart.after(mFilterEnd)) {
                        Toast.makeText(MainActivity.this, R.string.error_filter_end_before_start, Toast.LENGTH_LONG).show();
                    } else {

                        // Only dates the user actually picked are copied into the locked fields;
                        // the copy is by time value, so later picker changes do not alter them.
                        if (mFilterStartSet) {
                            mLockedFilterStartSet = true;
                            mLockedFilterStart.setTime(mFilterStart.getTime());
                        }
                        if (mFilterEndSet) {
                            mLockedFilterEndSet = true;
                            mLockedFilterEnd.setTime(mFilterEnd.getTime());
                        }

                        // Reloads from page 1 so the new date range replaces the current list
                        // rather than being appended.
                        getReferrals();
                    }
                }
            }
        });

        // Initial load uses no date filter because the locked flags start false.
        getReferrals();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_home:
                launchHomeIntent();
                break;
            case R.id.action_logout:
                showLogoutDialog();
                break;
            case R.id.main_action_refresh:
                getReferrals();
                break;
        }

        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    /**
     * Clears the list and requests page 1 with the current filter and locked dates. On success it
     * fills the list, scrolls to the top and chooses the list or no-content view. On failure it
     * shows a toast and the no-content view.
     */
    private void getReferrals() {

        showReferralsListLoader();

        mReferrals.clear();
        mReferralAdapter.notifyDataSetChanged();
        // Set before the request so that a scroll-triggered getMoreReferrals asks for page 2.
        mCurrentPage = 2;
        mLoadingMoreReferrals = false;
        final int listLoad = ++mListLoads;

        RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", 1); // Get the first page
        params.put("referral_source", mAccount.id);

        if (mFilterExists) {
            params.put("filter", mFilter);
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        if (mLockedFilterStartSet) {
            params.put("date_from", formatter.format(mLockedFilterStart.getTime()));
        }

        if (mLockedFilterEndSet) {
            params.put("date_to", formatter.format(mLockedFilterEnd.getTime()));
        }

        // The endpoint is a string resource formatted with the account's client slug; the query is
        // the same as in getMoreReferrals apart from the page number.
        Request.get(String.format(getResources().getString(R.string.get_referrals), mAccount.getClientSlug()), params, new CustomJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (listLoad != mListLoads) {
                    return;
                }
                final ReferralResponse referralResponse = gson.fromJson(response.toString(), ReferralResponse.class);

                for(int i = 0, len = referralResponse.data.length; i < len; i++) {
                    mReferrals.add(referralResponse.data[i]);
                }

                mReferralAdapter.notifyDataSetChanged();
                mReferralList.clearFocus();
                // Posting defers the scroll reset, view switch and paging flag until the list has
                // handled the data change; setting the pages flag here also keeps the scroll
                // listener from loading more before the list is shown.
                mReferralList.post(new Runnable() {
                    @Override
                    public void run() {
                        // Move the list back to the first position
                        mReferralList.setSelection(0);

                        // Check if there is any data, show no content if there is no data
                        if (referralResponse.data.length == 0) {
                            showReferralListNoContent();
                        } else {
                            showReferralListView();
                        }

                        // Page 1 has just been loaded, so more remain only if the server reports
                        // more than one page.
                        mReferralListPagesRemaining = referralResponse.paginator.numPages > 1;
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (listLoad != mListLoads) {
                    return;
                }
                // Set this because we check if all pages have been loaded
                // When you failed to load referrals, we need to allow for one more attempt to get them
                // even if the list thinks it's at the end
                mLoadingMoreReferrals = false;
                Toast.makeText(MainActivity.this, R.string.error_get_referrals, Toast.LENGTH_LONG).show();
                showReferralListNoContent();
            }

        });
    }

    /**
     * Appends the page in mCurrentPage using the same query as getReferrals. The loading flag is
     * set first so scroll events during the request do not start another one.
     */
    private void getMoreReferrals() {
        mLoadingMoreReferrals = true;
        final int listLoad = mListLoads;

        RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", mCurrentPage);
        params.put("referral_source", mAccount.id);

        if (mFilterExists) {
            params.put("filter", mFilter);
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        if(mLockedFilterStartSet) {
            params.put("date_from", formatter.format(mLockedFilterStart.getTime()));
        }

        if (mLockedFilterEndSet) {
            params.put("date_to", formatter.format(mLockedFilterEnd.getTime()));
        }

        Request.get(String.format(getResources().getString(R.string.get_referrals), mAccount.getClientSlug()), params, new CustomJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (listLoad != mListLoads) {
                    return;
                }
                ReferralResponse referralResponse = gson.fromJson(response.toString(), ReferralResponse.class);

                for(int i = 0, len = referralResponse.data.length; i < len; i++) {
                    mReferrals.add(referralResponse.data[i]);
                }

                mReferralAdapter.notifyDataSetChanged();
                // Compared before the increment. Example: numPages 3 and page 2 loaded gives true
                // and mCurrentPage 3; after page 3, 3 > 3 is false and loading stops.
                mReferralListPagesRemaining = referralResponse.paginator.numPages > mCurrentPage;
                mCurrentPage++;
                mLoadingMoreReferrals = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (listLoad != mListLoads) {
                    return;
                }
                mLoadingMoreReferrals = false;
                Toast.makeText(MainActivity.this, R.string.error_get_more_referrals, Toast.LENGTH_LONG).show();
                // Only the progress view is hidden; the list and no-content views keep their
                // current visibility.
                hideReferralListLoader();
            }

        });
    }

    /**
     * Shows the progress view and hides the other two; used at the start of a full reload.
     */
    private void showReferralsListLoader() {
        mReferralProgressLayout.setVisibility(View.VISIBLE);
        mReferralNoContentLayout.setVisibility(View.GONE);
        mReferralList.setVisibility(View.GONE);
    }

    private void showReferralListNoContent() {
        mReferralProgressLayout.setVisibility(View.GONE);
        mReferralNoContentLayout.setVisibility(View.VISIBLE);
        mReferralList.setVisibility(View.GONE);
    }

    private void showReferralListView() {
        mReferralProgressLayout.setVisibility(View.GONE);
        mReferralNoContentLayout.setVisibility(View.GONE);
        mReferralList.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the three show methods above, changes only the progress view.
     */
    private void hideReferralListLoader() {
        mReferralProgressLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CREATE_REFERRAL:
                // A new referral was created, so the list is reloaded from page 1.
                getReferrals();
                break;
            case REQUEST_SETTINGS:
                // Replaces the account from the returned JSON extra; the list is not reloaded, so
                // the new id and slug apply from the next request onward.
                mAccount = gson.fromJson(data.getExtras().getString("account"), Account.class);
                break;
        }
    }

}
