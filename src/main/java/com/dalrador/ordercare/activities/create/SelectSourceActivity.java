/*
 * Shows a scrollable list of referral-source accounts for the account passed in as a JSON extra,
 * and fetches the list one page at a time. onCreate wires the adapter and a scroll listener, then
 * calls getReferralSources, which clears the list and requests page 1. Later pages come from
 * getMoreReferralSources, which the scroll listener calls near the list's end. Two flags gate
 * paging: mReferralSourceListPagesRemaining says whether more pages exist, and
 * mLoadingMoreReferralSources stops requests from overlapping. Exactly one of the loader, the
 * no-content layout or the list is visible at any time.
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
import com.dalrador.ordercare.adapters.ReferralSourceAdapter;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.models.responses.ReferralSourceResponse;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelectSourceActivity extends ActivityMonitoringActivity {
    private final static String TAG = "SelectSourceActivity";
    /**
     * Page size sent as "limit" with every request, both for the first page and for later pages.
     */
    private static final int REQUEST_LIMIT = 20;
    /**
     * Rows left before the end at which the next page is requested; see the check in onScroll.
     */
    private static final int LIST_LOAD_BUFFER = 10;

    private Account mAccount;
    private Gson gson;

    /**
     * Stays false until the first page's response is applied, so scrolling cannot start paging
     * before then.
     */
    private boolean mReferralSourceListPagesRemaining = false;
    /**
     * Set before a page request and cleared in both callbacks, so a page is never requested while
     * another is pending.
     */
    private boolean mLoadingMoreReferralSources = false;
    /**
     * Number of the next page to fetch by scrolling; getReferralSources sets it to 2 because it
     * loads page 1 itself.
     */
    private int mCurrentPage = 1;
    private ListView mReferralSourceList;
    /**
     * Same list instance the adapter displays; it is changed in place and then followed by
     * notifyDataSetChanged.
     */
    private List<Account> mSources;
    private ReferralSourceAdapter mReferralSourceAdapter;
    private RelativeLayout mReferralSourceProgressLayout;
    private LinearLayout mReferralSourceNoContentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_referral_select_source);
        gson = new Gson();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_create_referral_select_source);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Bundle extras = getIntent().getExtras();
        // The caller must put the account as Gson JSON under "account"; its id and slug go into
        // every request.
        mAccount = gson.fromJson(extras.getString("account"), Account.class);

        // SOURCE SELECTION ADAPTER AND SCROLL LISTENER
        mReferralSourceList = (ListView) findViewById(R.id.source_list_listview);
        mSources = new ArrayList<>();
        mReferralSourceAdapter = new ReferralSourceAdapter(this, mSources);
        mReferralSourceList.setAdapter(mReferralSourceAdapter);
        mReferralSourceList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0 and holds the previous callback's first visible row, so loads can be
            // limited to downward scrolls.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) { }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mReferralSourceListPagesRemaining && !mLoadingMoreReferralSources) {
                    // onScroll also fires on layout changes and upward scrolls; only an increase
                    // in the first visible row counts.
                    if (this.mLastFirstVisibleItem < firstVisibleItem) {
                        // Example with 20 rows loaded: first=1 and visible=10 gives 11 > 20-10=10,
                        // so the next page loads; first=0 gives 10, which is not greater, so
                        // nothing loads.
                        if (visibleItemCount + firstVisibleItem > totalItemCount - LIST_LOAD_BUFFER) {
                            getMoreReferralSources();
                        }
                    }
                }
                // Updated on every callback, whatever the flags say, so the direction check always
                // compares consecutive positions.
                this.mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        // GRAB PROGRESS LAYOUT
        mReferralSourceProgressLayout = (RelativeLayout)findViewById(R.id.source_list_loader_container);
        mReferralSourceNoContentLayout = (LinearLayout) findViewById(R.id.select_source_no_content_layout);

        getReferralSources();
    }

    /**
     * Full reload: shows the loader, empties the list, and requests page 1; the response decides
     * whether the list or the no-content layout appears.
     */
    private void getReferralSources() {
        showReferralSourcesListLoader();
        mSources.clear();
        mReferralSourceAdapter.notifyDataSetChanged();
        // Set before the request goes out, so the paging that follows page 1 continues with page
        // 2.
        mCurrentPage = 2;

        RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", 1);
        params.put("referral_source", mAccount.id);
        Request.get(String.format(getResources().getString(R.string.get_referral_sources), mAccount.getClientSlug()),
                params,
                new CustomJsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        final ReferralSourceResponse referralSourceResponse = gson.fromJson(response.toString(), ReferralSourceResponse.class);
                        for (int i=0, len=referralSourceResponse.data.length; i<len; i++) {
                            mSources.add(referralSourceResponse.data[i]);
                        }
                        mReferralSourceAdapter.notifyDataSetChanged();
                        mReferralSourceList.clearFocus();
                        // Deferred with post so that the scroll reset and the visibility switch
                        // run after the list has handled the data change. The paging flag is also
                        // set only here.
                        mReferralSourceList.post(new Runnable() {
                            @Override
                            public void run() {
                                mReferralSourceList.setSelection(0);
                                if (referralSourceResponse.data.length == 0) {
                                    showReferralSourceListNoContent();
                                } else {
                                    showReferralSourceListView();
                                }
                                // For example, numPages 3 gives true, and the scroll listener may
                                // then fetch page 2; numPages 1 keeps paging off.
                                mReferralSourceListPagesRemaining = referralSourceResponse.paginator.numPages > 1;
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // The pages flag is not changed here, so after a failed first load it
                        // stays false and scrolling never pages.
                        showReferralSourceListNoContent();
                    }
                });
    }

    /**
     * Appends page mCurrentPage to the list; it only advances the page counter on success.
     */
    private void getMoreReferralSources() {
        mLoadingMoreReferralSources = true;
        RequestParams params = new RequestParams();
        params.put("limit", REQUEST_LIMIT);
        params.put("page", mCurrentPage);
        params.put("referral_source", mAccount.id);
        Request.get(String.format(getResources().getString(R.string.get_referral_sources), mAccount.getClientSlug()),
                params,
                new CustomJsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        ReferralSourceResponse referralSourceResponse = gson.fromJson(response.toString(), ReferralSourceResponse.class);
                        for (int i=0, len=referralSourceResponse.data.length; i<len; i++) {
                            mSources.add(referralSourceResponse.data[i]);
                        }
                        mReferralSourceAdapter.notifyDataSetChanged();
                        // Compared before the increment: with numPages 3, page 2 gives true and
                        // the counter moves to 3; page 3 then gives 3 > 3, false.
                        mReferralSourceListPagesRemaining = referralSourceResponse.paginator.numPages > mCurrentPage;
                        mCurrentPage += 1;
                        mLoadingMoreReferralSources = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // mCurrentPage is left unchanged, so the next qualifying scroll asks for
                        // the same page again.
                        mLoadingMoreReferralSources = false;
                    }
                });
    }

    /**
     * The three show methods each make one of the three views visible and hide the other two.
     */
    private void showReferralSourcesListLoader() {
        mReferralSourceProgressLayout.setVisibility(View.VISIBLE);
        mReferralSourceNoContentLayout.setVisibility(View.GONE);
        mReferralSourceList.setVisibility(View.GONE);

    }
    private void showReferralSourceListNoContent() {
        mReferralSourceProgressLayout.setVisibility(View.GONE);
        mReferralSourceNoContentLayout.setVisibility(View.VISIBLE);
        mReferralSourceList.setVisibility(View.GONE);
    }
    private void showReferralSourceListView() {
        mReferralSourceProgressLayout.setVisibility(View.GONE);
        mReferralSourceNoContentLayout.setVisibility(View.GONE);
        mReferralSourceList.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
