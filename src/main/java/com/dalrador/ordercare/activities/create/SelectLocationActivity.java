/*
 * Lists the locations a referral can use, fetched page by page from the server and shown through
 * LocationAdapter. onCreate reads the account and an optional referral source from intent extras,
 * wires the list, and calls getLocations for page one. A scroll listener then calls
 * getMoreLocations as the user nears the end of the list. mCurrentPage,
 * mLocationListPagesRemaining and mLoadingMoreLocations are shared state that keep only one extra
 * page in flight at a time and stop paging after the last page. Three show helpers switch between
 * the loader, the empty message and the list so that exactly one of them is visible.
 */
package com.dalrador.ordercare.activities.create;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.activities.ActivityMonitoringActivity;
import com.dalrador.ordercare.adapters.LocationAdapter;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.models.Location;
import com.dalrador.ordercare.models.responses.LocationResponse;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelectLocationActivity extends ActivityMonitoringActivity {

    private static final String TAG = "SelectLocationActivity";

    /**
     * This is the page size sent as "limit". LIST_LOAD_BUFFER below is how close to the end of the
     * list a scroll must get before the next page is requested.
     */
    private static final int REQUEST_LIMIT = 20;
    private static final int LIST_LOAD_BUFFER = 10;

    private Gson gson;

    private Account mAccount;
    /**
     * This is optional. When present, its id replaces the account id as the referral_source
     * filter.
     */
    private Account mReferralSource;

    private ListView mLocationList;
    private LocationAdapter mLocationAdapter;

    /**
     * The adapter shares this list by reference, so responses add rows to it and then call
     * notifyDataSetChanged.
     */
    private List<Location> mLocations;

    /**
     * True while the server reports pages beyond those already loaded. It starts false, so no
     * scroll-triggered load can begin before the first page has answered.
     */
    private boolean mLocationListPagesRemaining = false;
    /**
     * Set while a follow-up page request is outstanding, which blocks duplicate requests from the
     * many scroll callbacks that arrive in the meantime.
     */
    private boolean mLoadingMoreLocations = false;

    /**
     * The page number getMoreLocations will request next. getLocations resets it to 2 because it
     * fetches page 1 itself.
     */
    private int mCurrentPage = 1;

    private RelativeLayout mLocationProgressLayout;
    private LinearLayout mLocationNoContentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_referral_select_location);

        gson = new Gson();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_create_referral_select_location);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mAccount = gson.fromJson(getIntent().getExtras().getString("account"), Account.class);

        if (getIntent().hasExtra("referral_source")) {
            mReferralSource = gson.fromJson(getIntent().getExtras().getString("referral_source"), Account.class);
        }

        mLocationList = (ListView) findViewById(R.id.location_list_listview);

        mLocations = new ArrayList<>();

        mLocationAdapter = new LocationAdapter(this, mLocations);

        mLocationList.setAdapter(mLocationAdapter);

        mLocationList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Holds the previous callback's first visible index, so only downward scrolling can
            // trigger a load.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
                // Load the next page when scrolling down near the end of the list
                if (mLocationListPagesRemaining && !mLoadingMoreLocations) {
                    if (mLastFirstVisibleItem < firstVisibleItem) {
                        // With 40 items and 8 visible, a first visible index of 23 gives 31 > 30
                        // and requests the next page; an index of 22 gives 30 and waits.
                        if ((visibleItemCount + firstVisibleItem) > (totalItemCount - LIST_LOAD_BUFFER)) {
                            getMoreLocations();
                        }
                    }
                }

                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        mLocationProgressLayout = (RelativeLayout) findViewById(R.id.location_list_loader_container);
        mLocationNoContentLayout = (LinearLayout) findViewById(R.id.select_location_no_content_layout);

        getLocations();
    }

    /**
     * Starts a fresh load: it clears the existing rows, shows the loader and fetches page 1. The
     * URL is the get_locations string formatted with the account's client slug.
     */
    private void getLocations() {
        showLocationsListLoader();

        mLocations.clear();
        mLocationAdapter.notifyDataSetChanged();

        mCurrentPage = 2;

        RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", 1);

        // Filters by the chosen referral source if one was passed in, and by the account itself
        // otherwise.
        if (mReferralSource != null) {
            params.put("referral_source", mReferralSource.id);
        } else {
            params.put("referral_source", mAccount.id);
        }

        Request.get(String.format(getResources().getString(R.string.get_locations), mAccount.getClientSlug()), params, new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final LocationResponse locationResponse = gson.fromJson(response.toString(), LocationResponse.class);

                for (int x = 0; x < locationResponse.data.length; x++) {
                    mLocations.add(locationResponse.data[x]);
                }

                mLocationAdapter.notifyDataSetChanged();
                mLocationList.clearFocus();
                // The selection reset and view switch are posted so that they run after the list
                // has processed the data change.
                mLocationList.post(new Runnable() {
                    @Override
                    public void run() {
                        mLocationList.setSelection(0);

                        // An empty first page shows the no-content view rather than a blank list.
                        if (locationResponse.data.length == 0) {
                            showLocationListNoContent();
                        } else {
                            showLocationListView();
                        }

                        // Scroll paging is enabled only here, once page one is on screen. A failed
                        // first request leaves the flag false, so no further pages are fetched.
                        mLocationListPagesRemaining = locationResponse.paginator.numPages > 1;
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // Any failure of the first request, whatever its status code, ends on the
                // no-content view.
                showLocationListNoContent();
            }
        });
    }

    /**
     * Appends the page numbered mCurrentPage to the list. It never touches the loader or empty
     * views, so earlier rows stay visible while it runs.
     */
    private void getMoreLocations() {
        mLoadingMoreLocations = true;

        RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", mCurrentPage);
        if (mReferralSource != null) {
            params.put("referral_source", mReferralSource.id);
        } else {
            params.put("referral_source", mAccount.id);
        }

        Request.get(String.format(getResources().getString(R.string.get_locations), mAccount.getClientSlug()), params, new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LocationResponse locationResponse = gson.fromJson(response.toString(), LocationResponse.class);

                for (int x = 0; x < locationResponse.data.length; x++) {
                    mLocations.add(locationResponse.data[x]);
                }

                mLocationAdapter.notifyDataSetChanged();

                // The comparison happens before the increment. With numPages 3, loading page 2
                // gives 3 > 2, true, and mCurrentPage becomes 3. Loading page 3 then gives 3 > 3,
                // false, and paging stops.
                mLocationListPagesRemaining = locationResponse.paginator.numPages > mCurrentPage;

                mCurrentPage++;
                mLoadingMoreLocations = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // Only the busy flag is cleared. mCurrentPage is unchanged, so the next qualifying
                // scroll asks for the same page again.
                mLoadingMoreLocations = false;
            }
        });
    }

    /**
     * Each of these helpers sets all three views, which keeps exactly one of loader, empty message
     * and list visible.
     */
    private void showLocationsListLoader() {
        mLocationProgressLayout.setVisibility(View.VISIBLE);
        mLocationNoContentLayout.setVisibility(View.GONE);
        mLocationList.setVisibility(View.GONE);
    }

    private void showLocationListNoContent() {
        mLocationProgressLayout.setVisibility(View.GONE);
        mLocationNoContentLayout.setVisibility(View.VISIBLE);
        mLocationList.setVisibility(View.GONE);
    }

    private void showLocationListView() {
        mLocationProgressLayout.setVisibility(View.GONE);
        mLocationNoContentLayout.setVisibility(View.GONE);
        mLocationList.setVisibility(View.VISIBLE);
    }

    /**
     * The Up arrow acts like Back. Returning true tells the framework the navigation was handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        return true;
    }
}
