package com.dalrador.ordercare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.R;
import com.dalrador.ordercare.models.Account;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ContactActivityTest extends AppTest {
    @Test
    public void aPhoneClientShowsItsNumbersAndHoursAndDials() {
        ContactActivity contact = open(ContactActivity.class, signIn("source"));
        assertEquals("Call our referral desk during opening hours.", text(contact.findViewById(R.id.contact_page_copy_text)));
        assertEquals("800-555-0100", text(contact.findViewById(R.id.contact_toll_free_text)));
        String hours = text(contact.findViewById(R.id.contact_hours_text));
        assertTrue(hours.startsWith("Monday: 8am-6pm\nTuesday: 8am-6pm"));
        // An empty Saturday leaves no line for it.
        assertFalse(hours.contains("Saturday"));
        assertEquals(View.GONE, contact.findViewById(R.id.contact_email_layout).getVisibility());

        // Tapping the row starts the dialer; the test reads the recorded intent rather than
        // opening it.
        contact.findViewById(R.id.contact_phone_row).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
    }

    @Test
    public void anEmailClientSendsTheMessageToTheBackend() {
        Account account = signIn("multi");
        ContactActivity contact = open(ContactActivity.class, account);
        assertEquals(View.GONE, contact.findViewById(R.id.contact_phone_row).getVisibility());
        EditText message = contact.findViewById(R.id.contact_message_input);
        contact.findViewById(R.id.contact_send_button).performClick();
        // An empty message is rejected on the screen with a field error, before any request.
        assertEquals(contact.getString(R.string.error_field_required), message.getError());

        message.setText("Please call me back");
        contact.findViewById(R.id.contact_send_button).performClick();
        // Only the success path finishes the screen, so this wait also shows the post went
        // through.
        waitFor(contact::isFinishing);
        assertEquals(contact.getString(R.string.success_contact), ShadowToast.getTextOfLatestToast());
        assertEquals("[Please call me back]", backend.supportMessages.get("valley").toString());
    }
}
