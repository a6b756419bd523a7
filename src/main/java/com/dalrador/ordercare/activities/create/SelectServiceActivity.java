/*
 * Lists services to choose from, loaded from the get_services endpoint twenty at a time and
 * displayed with ServiceAdapter. onCreate wires the list and its scroll listener. getServices
 * loads page one and chooses between the list and the empty message. getMoreServices appends later
 * pages while the user scrolls down. mCurrentPage, mServiceListPagesRemaining and
 * mLoadingMoreServices are shared between the listener and the response callbacks so that requests
 * run one at a time and in page order. Unlike the location request, this one carries no account or
 * referral filter.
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
import com.dalrador.ordercare.adapters.ServiceAdapter;
import com.dalrador.ordercare.models.Service;
import com.dalrador.ordercare.models.responses.ServiceResponse;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelectServiceActivity extends ActivityMonitoringActivity {

    private static final String TAG = "SelectServiceActivity";

    /**
     * The request page size, and the number of rows from the end at which a downward scroll asks
     * for more.
     */
    private static final int REQUEST_LIMIT = 20;
    private static final int LIST_LOAD_BUFFER = 10;

    private Gson gson;

    private Service mService;

    private ListView mServiceList;
    private ServiceAdapter mServicesAdapter;

    /**
     * The backing list the adapter reads directly. Rows are only ever appended here or cleared by
     * getServices.
     */
    private List<Service> mServices;

    /**
     * Stays false until the first page's paginator reports more than one page, which keeps the
     * scroll listener idle until then.
     */
    private boolean mServiceListPagesRemaining = false;
    /**
     * Guards against starting a second page request while one is still pending.
     */
    private boolean mLoadingMoreServices = false;

    /**
     * The next page to fetch. After getServices it is 2, and each successful append moves it up by
     * one.
     */
    private int mCurrentPage = 1;

    private RelativeLayout mServiceProgressLayout;
    private LinearLayout mServiceNoContentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_referral_select_service);

        gson = new Gson();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_create_referral_select_service);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mService = gson.fromJson(getIntent().getExtras().getString("account"), Service.class);

        mServiceList = (ListView) findViewById(R.id.service_list_listview);

        mServices = new ArrayList<>();

        mServicesAdapter = new ServiceAdapter(this, mServices);

        mServiceList.setAdapter(mServicesAdapter);

        mServiceList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Compared with the new first visible index, so that upward scrolling or layout-only
            // callbacks never trigger a load.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
                // Load the next page when scrolling down near the end of the list
                if (mServiceListPagesRemaining && !mLoadingMoreServices) {
                    if (mLastFirstVisibleItem < firstVisibleItem) {
                        // With 20 rows and 6 visible, a first index of 5 gives 11 > 10, so a load
                        // starts roughly halfway through the first page.
                        if ((visibleItemCount + firstVisibleItem) > (totalItemCount - LIST_LOAD_BUFFER)) {
                            getMoreServices();
                        }
                    }
                }

                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        mServiceProgressLayout = (RelativeLayout) findViewById(R.id.service_list_loader_container);
        mServiceNoContentLayout = (LinearLayout) findViewById(R.id.select_service_no_content_layout);

        getServices();
    }

    /**
     * Resets the list to a loading state and requests page 1 from scratch. The old rows are
     * cleared first, so a stale list is never shown behind the loader.
     */
    private void getServices() {
        showServicesListLoader();

        mServices.clear();
        mServicesAdapter.notifyDataSetChanged();

        // Page 1 is requested directly below, so the follow-up loads must start at page 2.
        mCurrentPage = 2;

        RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", 1);

        Request.get(getResources().getString(R.string.get_services), params, new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final ServiceResponse serviceResponse = gson.fromJson(response.toString(), ServiceResponse.class);

                for (int x = 0; x < serviceResponse.data.length; x++) {
                    mServices.add(serviceResponse.data[x]);
                }

                mServicesAdapter.notifyDataSetChanged();
                mServiceList.clearFocus();
                // Posted so that the selection and visibility changes apply after the adapter
                // update has reached the list.
                mServiceList.post(new Runnable() {
                    @Override
                    public void run() {
                        mServiceList.setSelection(0);

                        // Zero services on the first page shows the no-content layout.
                        if (serviceResponse.data.length == 0) {
                            showServiceListNoContent();
                        } else {
                            showServiceListView();
                        }

                        // True only when there is more than one page. If this request fails, the
                        // flag stays false and no further pages load.
                        mServiceListPagesRemaining = serviceResponse.paginator.numPages > 1;
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // A failed first load, whatever the status code, shows the empty message.
                showServiceListNoContent();
            }
        });
    }

    /**
     * Fetches page mCurrentPage and appends it beneath the rows already shown, without switching
     * views.
     */
    private void getMoreServices() {
        mLoadingMoreServices = true;

        RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", mCurrentPage);

        Request.get(getResources().getString(R.string.get_services), params, new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ServiceResponse serviceResponse = gson.fromJson(response.toString(), ServiceResponse.class);

                for (int x = 0; x < serviceResponse.data.length; x++) {
                    mServices.add(serviceResponse.data[x]);
                }

                mServicesAdapter.notifyDataSetChanged();

                // Checked before the increment. With numPages 2, loading page 2 gives 2 > 2,
                // false, so scrolling stops requesting, and mCurrentPage still advances to 3.
                mServiceListPagesRemaining = serviceResponse.paginator.numPages > mCurrentPage;

                mCurrentPage++;
                mLoadingMoreServices = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // The page counter is left alone on failure, so a later scroll retries the same
                // page.
                mLoadingMoreServices = false;
            }
        });
    }

    /**
     * The three helpers each set every view's visibility, so calling any one leaves exactly one
     * view shown.
     */
    private void showServicesListLoader() {
        mServiceProgressLayout.setVisibility(View.VISIBLE);
        mServiceNoContentLayout.setVisibility(View.GONE);
        mServiceList.setVisibility(View.GONE);
    }

    private void showServiceListNoContent() {
        mServiceProgressLayout.setVisibility(View.GONE);
        mServiceNoContentLayout.setVisibility(View.VISIBLE);
        mServiceList.setVisibility(View.GONE);
    }

    private void showServiceListView() {
        mServiceProgressLayout.setVisibility(View.GONE);
        mServiceNoContentLayout.setVisibility(View.GONE);
        mServiceList.setVisibility(View.VISIBLE);
    }

    /**
     * Up navigation is routed through onBackPressed, and true reports it as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        return true;
    }
}
