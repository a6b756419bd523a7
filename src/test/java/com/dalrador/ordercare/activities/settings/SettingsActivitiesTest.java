/*
 * Covers the settings screens against the backend. Changing the password goes through local
 * checks, server field errors, a failed request and a retry. Edited personal info must survive a
 * returned result and a recreate. Mappings of two types are paged through, and the notification
 * switch is saved. Some tests read backend data directly to prove what the server stored, or stop
 * and restart the backend to make a request fail. A restart replaces the backend field, so later
 * calls in the same test use the new object.
 */
package com.dalrador.ordercare.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.Ordercare;
import com.dalrador.ordercare.R;

import backend.BackendStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivitiesTest extends AppTest {
    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getError();
    }

    /**
     * Reads the stored password of the account at index 1 of the backend data, which is the
     * account the staff test changes. It shows whether an update reached the server.
     */
    private String password() {
        return backend.data.getAsJsonArray("accounts").get(1).getAsJsonObject().get("password").getAsString();
    }

    @Test
    public void changePasswordChecksLocallyShowsTheServersFieldErrorsAndSignsInAgain() throws Exception {
        SettingsChangePasswordActivity change = open(SettingsChangePasswordActivity.class, signIn("staff"));
        View update = change.findViewById(R.id.settings_change_password_update);
        // Submitting an empty form fails locally, with the current password marked as required.
        update.performClick();
        assertEquals(change.getString(R.string.error_field_required), error(change, R.id.settings_change_password_current));
        fill(change, R.id.settings_change_password_current, "password1");
        fill(change, R.id.settings_change_password_new, "newpassword1");
        fill(change, R.id.settings_change_password_confirm, "newpassword2");
        update.performClick();
        assertEquals(change.getString(R.string.error_password_mismatch), error(change, R.id.settings_change_password_confirm));
        // The mismatch is caught before anything is sent, so once pending work has run the stored
        // password is still the old one.
        waitFor(() -> true);
        assertEquals("password1", password());

        fill(change, R.id.settings_change_password_current, "wrong");
        fill(change, R.id.settings_change_password_new, "short");
        fill(change, R.id.settings_change_password_confirm, "short");
        // These values pass the local checks and are sent. The server's field errors land on the
        // current and new fields, and confirm is left without one.
        update.performClick();
        waitFor(() -> error(change, R.id.settings_change_password_current) != null);
        assertEquals("Your old password was entered incorrectly", error(change, R.id.settings_change_password_current));
        assertEquals("The password must be at least 8 characters long", error(change, R.id.settings_change_password_new));
        assertNull(error(change, R.id.settings_change_password_confirm));

        fill(change, R.id.settings_change_password_current, "password1");
        fill(change, R.id.settings_change_password_new, "newpassword1");
        fill(change, R.id.settings_change_password_confirm, "newpassword1");
        // With the backend stopped the update fails with the general update toast, and the screen
        // stays open.
        backend.stop();
        update.performClick();
        waitFor(() -> change.getString(R.string.error_update_account).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());

        // Staff signs in again on the restarted backend before the retry. This time the password
        // is stored, and the screen finishes with RESULT_OK and the account.
        backend = BackendStandIn.start(System.getProperty("ordercare.baseUrl"));
        signIn("staff");
        update.performClick();
        waitFor(change::isFinishing);
        assertEquals("newpassword1", password());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertTrue(shadowOf(change).getResultIntent().getStringExtra("account").contains("\"username\":\"staff\""));
    }

    @Test
    public void myInfoIsEditedOnTheServerAndShownAgain() {
        // Built from an explicit intent and kept as a controller so the same activity can be
        // recreated later.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.dalrador.ordercare", SettingsMyInfoActivity.class.getName());
        launch.putExtra("account", Ordercare.mGson.toJson(signIn("source")));
        ActivityController<SettingsMyInfoActivity> screen = Robolectric.buildActivity(SettingsMyInfoActivity.class, launch).setup();
        SettingsMyInfoActivity info = screen.get();
        assertEquals("Rosa Diaz", text(info.findViewById(R.id.settings_name_selection_label)));
        info.findViewById(R.id.settings_name_row).performClick();
        Intent editIntent = shadowOf(info).getNextStartedActivity();
        // The edit screen is started from the intent the info screen launched. Its result is
        // handed back to the info screen by hand with receiveResult further down.
        SettingsMyInfoEditActivity edit = (SettingsMyInfoEditActivity) start(editIntent);
        View update = edit.findViewById(R.id.settings_my_info_edit_update);

        fill(edit, R.id.settings_my_info_edit_name_first, "");
        update.performClick();
        assertEquals(edit.getString(R.string.error_field_required), error(edit, R.id.settings_my_info_edit_name_first));

        fill(edit, R.id.settings_my_info_edit_name_first, "Rosie");
        // The server rejects this email, so the update toast appears, the screen stays open and
        // the typed text is kept.
        fill(edit, R.id.settings_my_info_edit_email, "rosie");
        update.performClick();
        waitFor(() -> edit.getString(R.string.error_update_account).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertEquals("rosie", text(edit.findViewById(R.id.settings_my_info_edit_email)));

        fill(edit, R.id.settings_my_info_edit_email, "rosie@example.org");
        update.performClick();
        waitFor(edit::isFinishing);
        // Handing the edit result back updates both the name and the email labels.
        shadowOf(info).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Rosie Diaz", text(info.findViewById(R.id.settings_name_selection_label)));
        assertEquals("rosie@example.org", text(info.findViewById(R.id.settings_email_selection_label)));

        // After a recreate the new name is still shown, and back returns the edited account as
        // JSON.
        SettingsMyInfoActivity rotated = screen.recreate().get();
        assertEquals("Rosie Diaz", text(rotated.findViewById(R.id.settings_name_selection_label)));
        rotated.onBackPressed();
        assertTrue(shadowOf(rotated).getResultIntent().getStringExtra("account").contains("\"first_name\":\"Rosie\""));
    }

    /**
     * Expects a first page of twenty rows and the given total after scrolling. A tap on a row must
     * not close the screen.
     */
    private void assertPagedAndReadOnly(SettingsMyMappingsActivity mappings, int total) {
        ListView list = mappings.findViewById(R.id.mappings_list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(20, list.getAdapter().getCount());
        scrollDown(list);
        waitFor(() -> list.getAdapter().getCount() == total);
        row(list, 0).performClick();
        assertFalse(mappings.isFinishing());
    }

    @Test
    public void mappingsListTheAccountsOrLocationsPageByPage() {
        SettingsMyMappingsActivity sources = open(SettingsMyMappingsActivity.class, signIn("staff"));
        // Staff sees twenty-three accounts in all. A source account opened with type 1 sees
        // twenty-two locations.
        assertPagedAndReadOnly(sources, 23);
        assertEquals("Rosa Diaz", text(row(sources.findViewById(R.id.mappings_list), 0).findViewById(R.id.account_name)));

        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.dalrador.ordercare", SettingsMyMappingsActivity.class.getName());
        intent.putExtra("account", Ordercare.mGson.toJson(signIn("source")));
        intent.putExtra("type", 1);
        assertPagedAndReadOnly((SettingsMyMappingsActivity) start(intent), 22);
    }

    @Test
    public void notificationSettingsAreSavedOnTheServer() throws Exception {
        SettingsNotificationsActivity settings = open(SettingsNotificationsActivity.class, signIn("source"));
        Switch toggle = settings.findViewById(R.id.settings_enable_notifications_switch);
        assertTrue(toggle.isChecked());
        // The switch starts on and clicking its layout turns it off. Saving finishes the screen
        // with notifications off in the returned account, and the backend's first account stores
        // false.
        settings.findViewById(R.id.settings_enable_notifications_layout).performClick();
        settings.findViewById(R.id.settings_notifications_update).performClick();
        waitFor(settings::isFinishing);
        assertTrue(shadowOf(settings).getResultIntent().getStringExtra("account").contains("\"enable_notifications\":false"));
        assertEquals("false", backend.data.getAsJsonArray("accounts").get(0).getAsJsonObject()
                .getAsJsonObject("profile").get("enable_notifications").toString());

        SettingsNotificationsActivity again = open(SettingsNotificationsActivity.class, signIn("source"));
        // The backend is restarted between opening the screen and saving. The save then fails with
        // its own notification toast, and the screen stays open.
        backend.stop();
        backend = BackendStandIn.start(System.getProperty("ordercare.baseUrl"));
        again.findViewById(R.id.settings_notifications_update).performClick();
        waitFor(() -> again.getString(R.string.error_update_notification_settings).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }
}
