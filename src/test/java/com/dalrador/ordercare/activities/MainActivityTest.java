/*
 * Exercises the referral list: paging as it scrolls, opening a tapped referral, filtering by
 * status and by date range, and the error shown when the server refuses the load. Loading is
 * asynchronous and the list becomes visible only once an answer arrives, so each step waits for
 * that before counting rows.
 */
package com.dalrador.ordercare.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.R;
import com.dalrador.ordercare.models.Account;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    @Test
    public void listsTheAccountsReferralsPageByPageAndOpensATappedOne() {
        MainActivity main = open(MainActivity.class, signIn("source"));
        ListView list = main.findViewById(R.id.referral_list_listview);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // The first page holds ten rows. Scrolling to the end asks for the next page, which for
        // this account adds the last two rows, making twelve.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Leo Marsh", text(row(list, 0).findViewById(R.id.referral_display_name_text)));
        assertEquals("Rosa Diaz", text(row(list, 0).findViewById(R.id.referral_referred_by_text)));

        scrollDown(list);
        waitFor(() -> list.getAdapter().getCount() == 12);

        row(list, 0).findViewById(R.id.referral_widget_layout).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ReferralDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The referral is passed to the detail screen as JSON in an extra, so the check matches a
        // serialized field.
        assertEquals(true, detail.getStringExtra("referral").contains("\"patient_first_name\":\"Leo\""));
    }

    @Test
    public void filtersByStatusAndByTheDatesPicked() {
        // The filter extra preselects a status, and every one of the ten rows on the first page
        // must show it.
        MainActivity main = open(MainActivity.class, signIn("rep"), "filter", "pending");
        ListView list = main.findViewById(R.id.referral_list_listview);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(10, list.getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            assertEquals("Pending", text(row(list, i).findViewById(R.id.referral_status_text)));
        }

        View filter = main.findViewById(R.id.referral_list_filter_button);
        // Filtering with no dates chosen only shows a toast. An end date before the start date is
        // refused the same way, and neither case sends a request.
        filter.performClick();
        assertEquals(main.getString(R.string.error_filter_dates_not_selected), ShadowToast.getTextOfLatestToast());
        pickDate(main.findViewById(R.id.referral_list_filter_start_layout), 2026, 10, 10);
        pickDate(main.findViewById(R.id.referral_list_filter_end_layout), 2026, 10, 1);
        filter.performClick();
        assertEquals(main.getString(R.string.error_filter_end_before_start), ShadowToast.getTextOfLatestToast());

        pickDate(main.findViewById(R.id.referral_list_filter_start_layout), 2026, 10, 1);
        pickDate(main.findViewById(R.id.referral_list_filter_end_layout), 2026, 10, 10);
        filter.performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(4, list.getAdapter().getCount());

        // Months are zero-based here. The backend edit below shows this: moving the first
        // referral's creation to 2025-01-02 makes the range 2025, 0, 1 to 2025, 0, 2 hold exactly
        // one row.
        pickDate(main.findViewById(R.id.referral_list_filter_start_layout), 2025, 0, 1);
        pickDate(main.findViewById(R.id.referral_list_filter_end_layout), 2025, 0, 2);
        filter.performClick();
        waitFor(() -> main.findViewById(R.id.referral_list_no_content_layout).getVisibility() == View.VISIBLE);

        // A change to the backend data shows only on the next request, so the refresh menu item
        // reloads with the same date range.
        backend.data.getAsJsonArray("referrals").get(0).getAsJsonObject().addProperty("created", "2025-01-02T10:00:00Z");
        shadowOf(main).clickMenuItem(R.id.main_action_refresh);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aRefusedLoadShowsItsError() {
        Account unknown = signIn("source");
        // The backend does not know this id, so the referral request fails. That failure must show
        // the error toast and hide the loader.
        unknown.id = 999;
        MainActivity main = open(MainActivity.class, unknown);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.error_get_referrals), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.referral_list_loader_container).getVisibility());
    }
}
