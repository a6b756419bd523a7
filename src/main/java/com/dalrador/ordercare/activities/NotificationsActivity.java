/*
 * Shows a paginated list of notifications for the account passed in as JSON, with an optional
 * date-range filter. onCreate builds the list, wires scroll-triggered paging and the date pickers,
 * then calls getData, which clears the list and fetches page 1; getMoreData appends later pages as
 * the user nears the end. Picked dates live in mFilterStart/mFilterEnd, but requests read only the
 * locked copies, which change only when the update button passes validation, so a picked date has
 * no effect until it is applied. Both request methods share mData, mCurrentPage,
 * mListViewPagesRemaining and mLoadingMoreData. On leaving, the account is handed back as the
 * result.
 */
package com.dalrador.ordercare.activities;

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
import com.dalrador.ordercare.adapters.NotificationAdapter;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.models.responses.NotificationResponse;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.DrawableManager;
import com.dalrador.ordercare.request.Request;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class NotificationsActivity extends ActivityMonitoringActivity {

    private static final String TAG = "NotificationsActivity";
    /**
     * Page size sent as "limit" on every request, first page and later pages alike.
     */
    private static final int REQUEST_LIMIT = 20;
    /**
     * How close to the end of the loaded rows the next page is requested, counted in rows.
     */
    private static final int LIST_LOAD_BUFFER = 10;

    private int mType = 0;
    private Gson gson;

    private DrawableManager mDrawableManager;

    private TextView mNameText;
    private TextView mEmailText;
    private Account mAccount;

    /**
     * Backing list shared with mAdapter; getData clears it and both success handlers append to it,
     * so every change is followed by notifyDataSetChanged.
     */
    private ArrayList mData;
    private NotificationAdapter mAdapter;
    private ListView mListView;

    /**
     * Set from the server's page count after each successful load; scroll paging runs only while
     * it is true.
     */
    private boolean mListViewPagesRemaining = false;
    /**
     * Allows only one getMoreData request at a time; set before the request and cleared on both
     * success and failure, or by getData, which drops the answer of a request still running.
     */
    private boolean mLoadingMoreData = false;
    /**
     * Next page for getMoreData; starts at 2 because getData always loads page 1, and it advances
     * only after a page is appended.
     */
    private int mCurrentPage = 2;
    /**
     * Counts getData calls; an answer to a request made before the latest getData belongs to the
     * list that it cleared and is dropped.
     */
    private int mListLoads = 0;

    private RelativeLayout mProgressLayout;
    private LinearLayout mNoContentLayout;

    private TextView mFilterStartText;
    private TextView mFilterEndText;

    private LinearLayout mFilterUpdateButton;
    private LinearLayout mFilterStartLayout;
    private LinearLayout mFilterEndLayout;
    private Calendar mFilterStart;
    private Calendar mFilterEnd;
    /**
     * The dates actually sent with requests; copied from mFilterStart/mFilterEnd only when the
     * update button accepts them.
     */
    private Calendar mLockedFilterStart;
    private Calendar mLockedFilterEnd;
    /**
     * Tracks whether a picker has ever been used; a date that was never set is left out of the
     * request entirely.
     */
    private boolean mFilterStartSet = false;
    private boolean mFilterEndSet = false;
    private boolean mLockedFilterStartSet = false;
    private boolean mLockedFilterEndSet = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);
        setTag(TAG);

        gson = new Gson();
        mDrawableManager = new DrawableManager();

        // Set the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_notifications);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Get the account from the intent
        mAccount = gson.fromJson(getIntent().getExtras().getString("account"), Account.class);

        // Set DataModel
        mData = new ArrayList<>();

        // Set Adapter
        mAdapter = new NotificationAdapter(this, mData);

        // Set ListView
        mListView = findViewById(R.id.notifications_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Previous firstVisibleItem, starting at 0, used to tell a downward scroll from an
            // upward one.
            private int mLastFirstVisibleItem;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Nothing loads while no pages remain or while a page request is still running.
                if (mListViewPagesRemaining && !mLoadingMoreData) {

                    // Check if the user is scrolling down
                    if (mLastFirstVisibleItem < firstVisibleItem) {

                        // Check if we are within BUFFER from our last entry
                        if (visibleItemCount + firstVisibleItem > totalItemCount - LIST_LOAD_BUFFER) {
                            getMoreData();
                        }
                    }
                }
                // Updated on every callback, even when no load is triggered, so the direction
                // check compares consecutive callbacks.
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        mProgressLayout = findViewById(R.id.notifications_progress_view);
        mNoContentLayout = findViewById(R.id.notifications_no_content_view);
        mFilterStartText = findViewById(R.id.notifications_filter_start);
        mFilterEndText = findViewById(R.id.notifications_filter_end);

        // Filter
        mFilterStartLayout = findViewById(R.id.notifications_filter_start_layout);
        mFilterEndLayout = findViewById(R.id.notifications_filter_end_layout);

        // Display format for the picked dates; requests use a separate yyyy-MM-dd format.
        final SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");

        // All four calendars start at the current date, so each picker first opens on today.
        mFilterStart = Calendar.getInstance();
        mFilterStart.setTime(new Date());

        mFilterEnd = Calendar.getInstance();
        mFilterEnd.setTime(new Date());

        mLockedFilterStart = Calendar.getInstance();
        mLockedFilterStart.setTime(new Date());

        mLockedFilterEnd = Calendar.getInstance();
        mLockedFilterEnd.setTime(new Date());

        // Set onClick listeners for the filter start selection
        final DatePickerDialog.OnDateSetListener filterStartSelectedCallback = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mFilterStartSet = true;
                // Only the date fields change; the time of day stays as it was when the calendar
                // was created in onCreate.
                mFilterStart.set(year, monthOfYear, dayOfMonth);
                mFilterStartText.setText(formatter.format(mFilterStart.getTime()));
                mFilterStartText.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        mFilterStartLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens on the currently picked date, or on today if nothing has been
                // picked yet.
                new DatePickerDialog(NotificationsActivity.this,
                        filterStartSelectedCallback,
                        mFilterStart.get(Calendar.YEAR),
                        mFilterStart.get(Calendar.MONTH),
                        mFilterStart.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Set onClick listeners for the filter end selection
        final DatePickerDialog.OnDateSetListener filterEndSelectedCallback = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mFilterEndSet = true;
                mFilterEnd.set(year, monthOfYear, dayOfMonth);
                mFilterEndText.setText(formatter.format(mFilterEnd.getTime()));
                mFilterEndText.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        mFilterEndLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(NotificationsActivity.this,
                        filterEndSelectedCallback,
                        mFilterEnd.get(Calendar.YEAR),
                        mFilterEnd.get(Calendar.MONTH),
                        mFilterEnd.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Set onClick listeners for the filter update button
        mFilterUpdateButton = findViewById(R.id.notifications_filter_button);
        mFilterUpdateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // At least one date must be picked; when both are picked, start must not be after
                // end. A one-sided range is accepted.
                if (!mFilterStartSet && !mFilterEndSet) {
                    Toast.makeText(NotificationsActivity.this, R.string.error_filter_dates_not_selected, Toast.LENGTH_LONG).show();
                } else if (mFilterStartSet && mFilterEndSet && mFilterStart.after(mFilterEnd)) {
                    Toast.makeText(NotificationsActivity.this, R.string.error_filter_end_before_start, Toast.LENGTH_LONG).show();
                } else {
                    // Only dates that were picked are locked; once locked, a date stays locked,
                    // because no path in this class clears the locked flags.
                    if (mFilterStartSet) {
                        mLockedFilterStartSet = true;
                        mLockedFilterStart.setTime(mFilterStart.getTime());
                    }

                    if (mFilterEndSet) {
                        mLockedFilterEndSet = true;
                        mLockedFilterEnd.setTime(mFilterEnd.getTime());
                    }

                    // Reloads from page 1 so the list reflects the newly applied range.
                    getData();
                }
            }
        });

        // Get data for the User
        getData();
    }

    /**
     * Clears the list, resets paging and fetches page 1 with the locked filters; on success it
     * fills the list and switches to the list or empty view.
     */
    private void getData() {
        showProgressDialog();
        mData.clear();
        mAdapter.notifyDataSetChanged();

        // Reset the current page count
        mCurrentPage = 2;
        mLoadingMoreData = false;
        final int listLoad = ++mListLoads;

        RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", 1);

        // Only the date goes into the request; the time of day in the calendars is dropped here.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        if (mLockedFilterStartSet) {
            params.put("date_from", formatter.format(mLockedFilterStart.getTime()));
        }

        if (mLockedFilterEndSet) {
            params.put("date_to", formatter.format(mLockedFilterEnd.getTime()));
        }

        // The endpoint comes from a string resource formatted with the account's client slug.
        Request.get(String.format(getResources().getString(R.string.get_notifications), mAccount.getClientSlug()), params,
                new CustomJsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (listLoad != mListLoads) {
                            return;
                        }
                        NotificationResponse notificationsResponse = gson.fromJson(response.toString(), NotificationResponse.class);

                        for (int i = 0, len = notificationsResponse.data.length; i < len; i++) {
                            mData.add(notificationsResponse.data[i]);
                        }

                        // Jumps back to the top because the list now holds a fresh first page.
                        mListView.setSelection(0);

                        if (notificationsResponse.data.length == 0) {
                            showNoContent();
                        } else {
                            showListView();
                        }

                        // More than one page means page 2 exists; for example, numPages 3 gives
                        // true, and numPages 1 or 0 gives false.
                        mListViewPagesRemaining = (notificationsResponse.paginator.numPages.intValue() > 1);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if (listLoad != mListLoads) {
                            return;
                        }
                        // A failed request shows the same empty state as a request with zero
                        // results.
                        showNoContent();
                    }
                });
    }

    /**
     * Fetches page mCurrentPage with the same limit and locked filters, and appends the rows
     * without switching views or scrolling.
     */
    private void getMoreData() {
        mLoadingMoreData = true;
        final int listLoad = mListLoads;

        RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", mCurrentPage);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        if (mLockedFilterStartSet) {
            params.put("date_from", formatter.format(mLockedFilterStart.getTime()));
        }

        if (mLockedFilterEndSet) {
            params.put("date_to", formatter.format(mLockedFilterEnd.getTime()));
        }

        Request.get(String.format(getResources().getString(R.string.get_notifications), mAccount.getClientSlug()), params,
                new CustomJsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (listLoad != mListLoads) {
                            return;
                        }
                        NotificationResponse notificationsResponse = gson.fromJson(response.toString(), NotificationResponse.class);

                        for (int i = 0, len = notificationsResponse.data.length; i < len; i++) {
                            mData.add(notificationsResponse.data[i]);
                        }

                        // Compared before the increment: with mCurrentPage 2 and numPages 3 this
                        // gives true and the page becomes 3; after page 3 loads, 3 > 3 gives
                        // false.
                        mListViewPagesRemaining = (notificationsResponse.paginator.numPages.intValue() > mCurrentPage);
                        mAdapter.notifyDataSetChanged();

                        mCurrentPage++;
                        mLoadingMoreData = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if (listLoad != mListLoads) {
                            return;
                        }
                        // On failure the page number does not advance and mListViewPagesRemaining
                        // is left as it was, so the next qualifying scroll retries the same page.
                        mLoadingMoreData = false;
                    }
                });
    }

    /**
     * The three show methods each make exactly one of the progress, empty and list views visible.
     */
    private void showProgressDialog() {
        mProgressLayout.setVisibility(View.VISIBLE);
        mNoContentLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
    }

    private void showNoContent() {
        mProgressLayout.setVisibility(View.GONE);
        mNoContentLayout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }

    private void showListView() {
        mProgressLayout.setVisibility(View.GONE);
        mNoContentLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Returns the account as JSON under "account" with RESULT_OK, whether the user left
        // through Up, the home menu item or Back.
        Intent output = new Intent();
        output.putExtra("account", gson.toJson(mAccount));
        setResult(RESULT_OK, output);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notifications, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
                // A refresh reloads from page 1 with the filters that are currently locked.
                getData();
                break;
        }
        // Reports every item as handled, including ids that no case matches.
        return true;
    }
}
