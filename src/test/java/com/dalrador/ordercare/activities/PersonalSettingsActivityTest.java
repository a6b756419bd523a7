/*
 * Checks that each row of personal settings launches its settings screen with the account passed
 * along as JSON. A referral source must first choose a mapping type in a dialog before the
 * mappings screen opens.
 */
package com.dalrador.ordercare.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.R;
import com.dalrador.ordercare.activities.settings.SettingsChangePasswordActivity;
import com.dalrador.ordercare.activities.settings.SettingsMyInfoActivity;
import com.dalrador.ordercare.activities.settings.SettingsMyMappingsActivity;
import com.dalrador.ordercare.activities.settings.SettingsNotificationsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PersonalSettingsActivityTest extends AppTest {
    /**
     * Clicks one row and takes the next started activity, so the rows must be checked one at a
     * time in order. The extra is checked only for a username key, not for its value.
     */
    private void assertOpens(PersonalSettingsActivity settings, int row, Class<?> screen) {
        settings.findViewById(row).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(true, intent.getStringExtra("account").contains("\"username\""));
    }

    @Test
    public void eachRowOpensItsSettingsScreen() {
        // With a staff account the mappings row opens its screen at once, unlike the source
        // account in the next test.
        PersonalSettingsActivity settings = open(PersonalSettingsActivity.class, signIn("staff"));
        assertOpens(settings, R.id.personal_settings_change_password_row, SettingsChangePasswordActivity.class);
        assertOpens(settings, R.id.personal_settings_my_info_row, SettingsMyInfoActivity.class);
        assertOpens(settings, R.id.personal_settings_my_mappings_row, SettingsMyMappingsActivity.class);
        assertOpens(settings, R.id.personal_settings_notification_settings_row, SettingsNotificationsActivity.class);
    }

    @Test
    public void aReferralSourceChoosesTheMappingTypeFirst() {
        PersonalSettingsActivity settings = open(PersonalSettingsActivity.class, signIn("source"));
        settings.findViewById(R.id.personal_settings_my_mappings_row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing locations and confirming opens mappings with type 1. The launch is awaited
        // rather than expected straight after the click.
        dialog.findViewById(R.id.mapping_types_locations).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsMyMappingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("type", -1));
    }
}
