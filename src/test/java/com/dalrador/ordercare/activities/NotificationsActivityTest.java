/*
 * Checks the notifications list: a first page of twenty, a further page on scroll, a date filter,
 * and the account handed back to the caller on back. A second test checks that a reload discards
 * answers to the requests it replaces.
 */
package com.dalrador.ordercare.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

public class NotificationsActivityTest extends AppTest {
    @Test
    public void listsTheAccountsNotificationsPageByPageAndByDate() {
        NotificationsActivity notifications = open(NotificationsActivity.class, signIn("source"));
        ListView list = notifications.findViewById(R.id.notifications_list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("Referral 10 was updated", text(row(list, 0).findViewById(R.id.notification_message)));
        // The expected time is formatted with the same pattern in the test JVM's default time
        // zone, so the check holds whatever zone the tests run in.
        assertEquals(new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US).format(Date.from(Instant.parse("2026-12-12T09:22:00Z"))),
                text(row(list, 0).findViewById(R.id.notification_timestamp)));
        scrollDown(list);
        // The twenty rows plus this account's two remaining notifications make twenty-two.
        waitFor(() -> list.getAdapter().getCount() == 22);

        pickDate(notifications.findViewById(R.id.notifications_filter_start_layout), 2026, 10, 1);
        pickDate(notifications.findViewById(R.id.notifications_filter_end_layout), 2026, 10, 5);
        notifications.findViewById(R.id.notifications_filter_button).performClick();
        waitFor(() -> list.getAdapter().getCount() == 5);

        notifications.onBackPressed();
        // Back sets RESULT_OK with the account as JSON, so the caller gets the signed-in user
        // back.
        assertEquals(Activity.RESULT_OK, shadowOf(notifications).getResultCode());
        assertEquals(true, shadowOf(notifications).getResultIntent().getStringExtra("account").contains("\"username\":\"source\""));
    }

    @Test
    public void aReloadDropsTheAnswersOfTheListItReplaces() {
        NotificationsActivity notifications = open(NotificationsActivity.class, signIn("source"));
        ListView list = notifications.findViewById(R.id.notifications_list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Scrolling requests another page, and each refresh starts a new load. If an answer to an
        // older request were appended, the count would be above twenty.
        scrollDown(list);
        shadowOf(notifications).clickMenuItem(R.id.main_action_refresh);
        shadowOf(notifications).clickMenuItem(R.id.main_action_refresh);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Answered after the three requests above, so their answers have all arrived by then.
        signIn("source");
        // Only the first page of the last refresh may remain, so exactly twenty rows are expected.
        assertEquals(20, list.getAdapter().getCount());
    }
}
