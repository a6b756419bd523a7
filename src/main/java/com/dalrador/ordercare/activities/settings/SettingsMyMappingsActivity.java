/*
 * Shows a paged list of mappings for an account that arrives as JSON under the "account" extra,
 * with the "type" extra choosing the adapter. getData clears the list and loads page 1. A scroll
 * listener calls getMoreData for the next page when the user scrolls down near the end of the
 * list. mListViewPagesRemaining, mLoadingMoreData and mCurrentPage are shared between the listener
 * and the two loaders to gate these requests. Both loaders pick a route from the account's group
 * slug and the type, and then parse the response with the handler that matches that route. The
 * handlers append to mData, which the adapter also displays, and choose among three screen states:
 * progress, no content, or list. Leaving the screen always returns the current account as JSON
 * with RESULT_OK.
 */
package com.dalrador.ordercare.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.activities.ActivityMonitoringActivity;
import com.dalrador.ordercare.adapters.MappingLocationAdapter;
import com.dalrador.ordercare.adapters.MappingAccountAdapter;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.models.responses.AccountResponse;
import com.dalrador.ordercare.models.responses.LocationResponse;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettingsMyMappingsActivity extends ActivityMonitoringActivity {
    private static final String TAG = "SettingsMyMappingsActiv";

    /**
     * Type codes matched against the "type" extra.
     */
    private static final int MAPPING_REFERRAL_SOURCES = 0;
    private static final int MAPPING_LOCATIONS = 1;
    private static final int MAPPING_STAFF = 2;

    /**
     * Page size, sent as "limit" with every request.
     */
    private static final int REQUEST_LIMIT = 20;
    /**
     * Request code that onActivityResult uses to refresh the name and email text.
     */
    private static final int REQUEST_DEFAULT = 0;
    /**
     * Shares the value 0 with MAPPING_REFERRAL_SOURCES; the switches test this name, so type 0
     * takes the representatives branch.
     */
    private static final int MAPPING_REPRESENTATIVES = 0;
    /**
     * How close to the end of the list the user may scroll before the next page is requested. With
     * 20 rows loaded, the first visible row at 6 and 5 rows visible, 6 + 5 = 11 > 20 - 10, so a
     * load starts.
     */
    private static final int LIST_LOAD_BUFFER = 10;

    private int mType = MAPPING_REPRESENTATIVES;
    /**
     * True while the server has reported more pages than have been loaded; set by the response
     * handlers.
     */
    private boolean mListViewPagesRemaining = false;
    /**
     * Keeps the scroll listener from starting a second page request while one is in flight.
     */
    private boolean mLoadingMoreData = false;
    /**
     * Next page to request. It starts at 2 because getData always fetches page 1 itself.
     */
    private int mCurrentPage = 2;

    private Context mContext;
    private Gson gson;

    private Account mAccount;

    private LinearLayout mNoContentLayout;
    private RelativeLayout mProgressLayout;

    private TextView mNameText;
    private TextView mEmailText;

    /**
     * The same list instance is passed to the adapter, so the handlers add items here and
     * notifyDataSetChanged shows them; this list must not be replaced after the adapter is built.
     */
    private ArrayList mData;
    private ArrayAdapter mAdapter;

    private ListView mListView;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_my_mappings);

        mContext = this;
        gson = new Gson();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings_my_mappings);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mAccount = gson.fromJson(getIntent().getExtras().getString("account"), Account.class);
        // getInt returns 0 when "type" is absent, which selects the representatives case.
        mType = getIntent().getExtras().getInt("type");

        // Representatives and staff are both lists of accounts and share MappingAccountAdapter;
        // only locations use MappingLocationAdapter.
        switch (mType) {
            case MAPPING_REPRESENTATIVES: {
                mData = new ArrayList<Account>();
                mAdapter  = new MappingAccountAdapter(mContext, mData);
                break;
            }
            case MAPPING_LOCATIONS: {
                mData = new ArrayList<>();
                mAdapter = new MappingLocationAdapter(mContext, mData);
                break;
            }
            case MAPPING_STAFF: {
                mData = new ArrayList<Account>();
                mAdapter = new MappingAccountAdapter(mContext, mData);
                break;
            }
            default: {
                break;
            }
        }

        mListView = (ListView) findViewById(R.id.mappings_list);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible index from the previous scroll callback, used to tell whether the list
            // is moving down.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Paging needs three things: more pages remain, no page request is in flight, and
                // the user is scrolling toward the end (the first visible index has grown).
                if (mListViewPagesRemaining && !mLoadingMoreData) {
                    if (mLastFirstVisibleItem < firstVisibleItem) {
                        if (visibleItemCount + firstVisibleItem > totalItemCount - LIST_LOAD_BUFFER) {
                            getMoreData();
                        }
                    }
                }
                // Updated on every callback, even when nothing loads, so the direction check
                // always compares consecutive events.
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        mNoContentLayout = (LinearLayout) findViewById(R.id.no_content_layout);

        getData();
    }

    private void getData()
    {
        showProgressDialog();
        // Clears old rows and notifies the adapter before the request, so stale items are not
        // shown if the list reappears.
        mData.clear();

        mAdapter.notifyDataSetChanged();

        // Resets paging so the next scroll-triggered load asks for page 2 after this fresh page 1.
        mCurrentPage = 2;

        final RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", 1);

        String route = "";

        // Accounts whose group slug is not "referral-sources" always use the referral-source
        // mappings route, whatever the type. Referral-source accounts choose the route by mType,
        // and each route is formatted with the client slug.
        if(!mAccount.getGroupSlug().equals("referral-sources")) {
            route = String.format(getResources().getString(R.string.get_referral_source_mappings), mAccount.getClientSlug());
        } else {
            switch (mType) {
                case MAPPING_REPRESENTATIVES: {
                    route = String.format(getResources().getString(R.string.get_representative_mappings), mAccount.getClientSlug());
                    break;
                }
                case MAPPING_LOCATIONS: {
                    route = String.format(getResources().getString(R.string.get_location_mappings), mAccount.getClientSlug());
                    break;
                }
                case MAPPING_STAFF: {
                    route = String.format(getResources().getString(R.string.get_staff_mappings), mAccount.getClientSlug());
                    break;
                }
                default: {
                    break;
                }
            }
        }

        Request.get(route, params, new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Repeats the route choice so that the response is parsed as the type the chosen
                // endpoint returns.
                if(!mAccount.getGroupSlug().equals("referral-sources")) {
                    handleAccountResponse(response.toString(), true);
                } else {
                    switch (mType) {
                        case MAPPING_REPRESENTATIVES: {
                            handleAccountResponse(response.toString(), true);
                            break;
                        }
                        case MAPPING_LOCATIONS: {
                            handleLocationResponse(response.toString(), true);
                            break;
                        }
                        case MAPPING_STAFF: {
                            handleAccountResponse(response.toString(), true);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                // A failed first page leaves the list empty and shows the no-content state in
                // place of the progress view.
                showNoContent();
            }
        });
    }

    private void getMoreData()
    {
        // Set before the request and cleared in both callbacks, so paging can resume after either
        // outcome.
        mLoadingMoreData = true;

        final RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", mCurrentPage);

        String route = "";

        if(!mAccount.getGroupSlug().equals("referral-sources")) {
            route = String.format(getResources().getString(R.string.get_referral_source_mappings), mAccount.getClientSlug());
        } else {
            switch (mType) {
                case MAPPING_REPRESENTATIVES: {
                    route = String.format(getResources().getString(R.string.get_representative_mappings), mAccount.getClientSlug());
                    break;
                }
                case MAPPING_LOCATIONS: {
                    route = String.format(getResources().getString(R.string.get_location_mappings), mAccount.getClientSlug());
                    break;
                }
                case MAPPING_STAFF: {
                    route = String.format(getResources().getString(R.string.get_staff_mappings), mAccount.getClientSlug());
                    break;
                }
                default: {
                    break;
                }
            }
        }

        Request.get(route, params, new CustomJsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                if(!mAccount.getGroupSlug().equals("referral-sources")) {
                    handleAccountResponse(response.toString(), false);
                } else {
                    switch (mType) {
                        case MAPPING_REPRESENTATIVES: {
                            handleAccountResponse(response.toString(), false);
                            break;
                        }
                        case MAPPING_LOCATIONS: {
                            handleLocationResponse(response.toString(), false);
                            break;
                        }
                        case MAPPING_STAFF: {
                            handleAccountResponse(response.toString(), false);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }

                mAdapter.notifyDataSetChanged();
                // Incremented only after a successful page, and after the handler has compared
                // numPages with the old value.
                mCurrentPage++;
                mLoadingMoreData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e)
            {
                // A failed page leaves mCurrentPage unchanged, so the next qualifying scroll
                // retries the same page.
                mLoadingMoreData = false;
            }
        });
    }

    private void handleAccountResponse(final String json, final boolean refresh)
    {
        // Parses the page and appends its items to mData. The caller then notifies the adapter.
        final AccountResponse response = gson.fromJson(json, AccountResponse.class);

        int length = response.data.length;
        for (int i = 0; i < length; i++)
        {
            mData.add(response.data[i]);
        }

        if (refresh)
        {
            // A refresh is the page-1 load from getData, so the list is scrolled back to the top.
            mListView.setSelection(0);
            // Page 1 has just been loaded, so more remain only if the server reports more pages.
            mListViewPagesRemaining = response.paginator.numPages > 1;

            // An empty first page shows the no-content view; an empty later page only affects the
            // paging flag.
            if (response.data.length == 0)
            {
                showNoContent();
            }
            else
            {
                showListView();
            }
        }
        else
        {
            // The check uses mCurrentPage before its increment: with numPages 3, after page 2
            // loads, 3 > 2 keeps paging on.
            mListViewPagesRemaining = response.paginator.numPages > mCurrentPage;
        }
    }

    private void handleLocationResponse(final String json, final boolean refresh)
    {
        // Same flow as handleAccountResponse, but the items are parsed as a LocationResponse.
        final LocationResponse response = gson.fromJson(json, LocationResponse.class);

        int length = response.data.length;
        for (int i = 0; i < length; i++)
        {
            mData.add(response.data[i]);
        }

        if (refresh)
        {
            mListView.setSelection(0);
            // Page 1 has just been loaded, so more remain only if the server reports more pages.
            mListViewPagesRemaining = response.paginator.numPages > 1;

            if (response.data.length == 0)
            {
                showNoContent();
            }
            else
            {
                showListView();
            }
        }
        else
        {
            // Same check as for accounts: it runs before getMoreData increments mCurrentPage, so
            // it asks whether any page remains beyond the one just loaded.
            mListViewPagesRemaining = response.paginator.numPages > mCurrentPage;
        }
    }

    /**
     * Each of these three methods makes exactly one of progress, no-content and list visible and
     * hides the other two.
     */
    private void showProgressDialog()
    {
        mProgressLayout.setVisibility(View.VISIBLE);
        mNoContentLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
    }

    private void showNoContent()
    {
        mProgressLayout.setVisibility(View.GONE);
        mNoContentLayout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }

    private void showListView()
    {
        mProgressLayout.setVisibility(View.GONE);
        mNoContentLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child screen that returns RESULT_OK supplies an updated account as JSON under
        // "account", and that account replaces mAccount.
        if(resultCode == RESULT_OK) {
            //refresh the user that was picked
            mAccount = gson.fromJson(data.getStringExtra("account"), Account.class);
        }

        switch (requestCode) {
            case REQUEST_DEFAULT:
                // Shows the name as "first last" using positional format arguments.
                mNameText.setText(String.format("%1$s %2$s", mAccount.firstName, mAccount.lastName));
                mEmailText.setText(mAccount.email);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow goes through onBackPressed, so it also returns the account result.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Always returns the current account, including any update from onActivityResult, as JSON
        // with RESULT_OK, then finishes.
        final Intent result = new Intent();
        result.putExtra("account", gson.toJson(mAccount));
        setResult(RESULT_OK, result);
        finish();
    }
}
