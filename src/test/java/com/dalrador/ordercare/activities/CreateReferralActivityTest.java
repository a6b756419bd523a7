package com.dalrador.ordercare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CreateReferralActivityTest extends AppTest {
    /** Opens the picker that the row starts, waits for its full list and taps the row at position. */
    private void pick(CreateReferralActivity create, int rowId, int listId, int total, int position) {
        create.findViewById(rowId).performClick();
        Intent intent = shadowOf(create).getNextStartedActivity();
        Activity picker = start(intent);
        ListView list = picker.findViewById(listId);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // The first page holds 20 rows, and scrolling to the end loads the rest until the count
        // reaches total; 23 sources, for example, means one further page of 3.
        assertEquals(20, list.getAdapter().getCount());
        scrollDown(list);
        waitFor(() -> list.getAdapter().getCount() == total);
        row(list, position).performClick();
        // Tapping a row sets the result and closes the picker.
        assertTrue(picker.isFinishing());
        // This delivers the picker's result intent to the form as if the picker had returned.
        shadowOf(create).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    @Test
    public void aStaffReferralGoesFromTheFormThroughThePickersAndTheConfirmationToTheList() {
        CreateReferralActivity create = open(CreateReferralActivity.class, signIn("staff"));
        EditText first = create.findViewById(R.id.create_referral_first_name_input);
        // Sending the empty form marks the first name and toasts that a source is required.
        create.findViewById(R.id.create_referral_button).performClick();
        assertEquals(create.getString(R.string.error_field_required), first.getError());
        assertEquals(create.getString(R.string.error_referral_source_required), ShadowToast.getTextOfLatestToast());
        // A location cannot be picked before a source is chosen, so the source is picked first
        // below.
        create.findViewById(R.id.create_referral_location_row).performClick();
        assertEquals(create.getString(R.string.referral_source_required), ShadowToast.getTextOfLatestToast());

        first.setText("Pat");
        ((EditText) create.findViewById(R.id.create_referral_last_name_input)).setText("Quinn");
        ((EditText) create.findViewById(R.id.create_referral_room_number_input)).setText("7B");
        pick(create, R.id.create_referral_source_row, R.id.source_list_listview, 23, 0);
        pick(create, R.id.create_referral_service_row, R.id.service_list_listview, 22, 1);
        pick(create, R.id.create_referral_location_row, R.id.location_list_listview, 22, 0);
        assertEquals("Rosa Diaz", text(create.findViewById(R.id.create_referral_source_selection_label)));
        assertEquals("Physical therapy", text(create.findViewById(R.id.create_referral_service_selection_label)));
        assertEquals("Ward 1", text(create.findViewById(R.id.create_referral_location_selection_label)));

        create.findViewById(R.id.create_referral_button).performClick();
        Intent confirmIntent = shadowOf(create).getNextStartedActivity();
        ReferralConfirmationActivity confirm = Robolectric.buildActivity(ReferralConfirmationActivity.class, confirmIntent).setup().get();
        assertEquals("Rosa Diaz", text(confirm.findViewById(R.id.referral_confirmation_referral_source_text)));
        // The location line joins the name with its address in parentheses.
        assertEquals("Ward 1 (10 Oak Ave, Springfield IL, 62701)", text(confirm.findViewById(R.id.referral_confirmation_location_text)));
        assertEquals("7B", text(confirm.findViewById(R.id.referral_confirmation_room_number_text)));

        confirm.findViewById(R.id.referral_confirmation_create_referral_button).performClick();
        waitFor(confirm::isFinishing);
        assertEquals(confirm.getString(R.string.success_create_referral), ShadowToast.getTextOfLatestToast());
        JsonObject created = backend.data.getAsJsonArray("referrals").get(15).getAsJsonObject();
        // These are the ids sent for the chosen source, the signed-in referrer and the chosen
        // service.
        assertEquals(1, created.get("referral_source").getAsInt());
        assertEquals(2, created.get("referred_by").getAsInt());
        assertEquals(2, created.get("service").getAsInt());

        // Returning RESULT_OK from the confirmation makes the form start MainActivity, which next
        // builds.
        shadowOf(create).receiveResult(confirmIntent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        MainActivity main = (MainActivity) next(create);
        ListView list = main.findViewById(R.id.referral_list_listview);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // The referral just created is expected in the list's first row.
        assertEquals("Pat Quinn", text(row(list, 0).findViewById(R.id.referral_display_name_text)));
    }

    @Test
    public void aRefusedReferralShowsItsErrorAndCanBeSentAgain() {
        CreateReferralActivity create = open(CreateReferralActivity.class, signIn("source"));
        // A source account refers as itself, so the form hides the source row and asks only for a
        // location.
        assertEquals(View.GONE, create.findViewById(R.id.create_referral_source_row).getVisibility());
        ((EditText) create.findViewById(R.id.create_referral_first_name_input)).setText("Pat");
        create.findViewById(R.id.create_referral_button).performClick();
        // With only a first name filled, the location is the error reported.
        assertEquals(create.getString(R.string.error_location_required), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.create_referral_last_name_input)).setText("Quinn");
        pick(create, R.id.create_referral_location_row, R.id.location_list_listview, 22, 0);
        create.findViewById(R.id.create_referral_button).performClick();
        ReferralConfirmationActivity confirm = (ReferralConfirmationActivity) next(create);
        assertEquals(View.GONE, confirm.findViewById(R.id.referral_confirmation_referral_source_row).getVisibility());

        backend.data.getAsJsonArray("locations").remove(0);
        View button = confirm.findViewById(R.id.referral_confirmation_create_referral_button);
        button.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals(confirm.getString(R.string.error_create_referral)));
        // After the error the button accepts taps again and the screen stays open, so the referral
        // can be sent again.
        assertTrue(button.isClickable());
        assertTrue(!confirm.isFinishing());
    }
}
