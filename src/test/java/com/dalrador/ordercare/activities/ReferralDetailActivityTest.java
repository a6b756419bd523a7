/*
 * Opens referrals from the staff account's list and checks each field of the detail screen. That
 * includes the on-behalf-of row, which is hidden when a referral has no such person.
 */
package com.dalrador.ordercare.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

public class ReferralDetailActivityTest extends AppTest {
    /**
     * Scans only the rows already loaded and clicks the first whose display name matches. It
     * passes the list's activity to next and casts the result. A name that is not loaded fails the
     * test with an AssertionError.
     */
    private ReferralDetailActivity openFromList(ListView list, String patient) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (text(row.findViewById(R.id.referral_display_name_text)).equals(patient)) {
                row.findViewById(R.id.referral_widget_layout).performClick();
                return (ReferralDetailActivity) next((android.app.Activity) list.getContext());
            }
        }
        throw new AssertionError(patient + " is not listed");
    }

    @Test
    public void showsEveryPartOfTheTappedReferral() {
        MainActivity main = open(MainActivity.class, signIn("staff"));
        ListView list = main.findViewById(R.id.referral_list_listview);
        waitFor(() -> list.getVisibility() == View.VISIBLE);

        ReferralDetailActivity detail = openFromList(list, "Nick Orr");
        assertEquals("Nick Orr", text(detail.findViewById(R.id.referral_detail_patient_name_text)));
        assertEquals("Jun 14, 1944", text(detail.findViewById(R.id.referral_detail_birthday_text)));
        // The created time is formatted in the test JVM's default zone, while the birthday is
        // compared as a plain date string.
        assertEquals(new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US).format(Date.from(Instant.parse("2026-12-12T12:15:00Z"))),
                text(detail.findViewById(R.id.referral_detail_created_text)));
        assertEquals("Source01 Clinic", text(detail.findViewById(R.id.referral_detail_referred_by_text)));
        // Nick Orr's referral has no on-behalf-of person, so that row is gone. Ida Jones below has
        // one and shows both the referrer and the on-behalf-of name.
        assertEquals(View.GONE, detail.findViewById(R.id.referral_detail_on_behalf_of_row).getVisibility());
        assertEquals("Ward 5 (50 Oak Ave, Springfield IL, 62705)", text(detail.findViewById(R.id.referral_detail_location_text)));
        assertEquals("Home nursing", text(detail.findViewById(R.id.referral_detail_service_text)));
        // This reads Pending here but Received for Leo Marsh, so it follows each referral's
        // status.
        assertEquals("Pending", text(detail.findViewById(R.id.referral_detail_received_text)));

        detail = openFromList(list, "Ida Jones");
        assertEquals("Sam Lee", text(detail.findViewById(R.id.referral_detail_referred_by_text)));
        assertEquals("Rosa Diaz", text(detail.findViewById(R.id.referral_detail_on_behalf_of_text)));
        assertEquals("109", text(detail.findViewById(R.id.referral_detail_room_number_text)));

        detail = openFromList(list, "Leo Marsh");
        assertEquals("Received", text(detail.findViewById(R.id.referral_detail_received_text)));
        assertEquals("Needs a ride", text(detail.findViewById(R.id.referral_detail_notes_text)));
    }
}
