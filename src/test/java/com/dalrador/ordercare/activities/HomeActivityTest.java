package com.dalrador.ordercare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.R;
import com.dalrador.ordercare.fcm.RegistrationIntentService;
import com.dalrador.ordercare.fcm.UnregistrationIntentService;
import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.activities.settings.SettingsMyInfoActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.securepreferences.SecurePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends AppTest {
    @Test
    public void showsTheLogoAndTheRowsOfTheAccountsGroupEachOpeningItsScreen() {
        // A "rep" account sees received and pending referrals but cannot create or list its own.
        HomeActivity home = open(HomeActivity.class, signIn("rep"));
        assertEquals(View.GONE, home.findViewById(R.id.home_refer_patient_row).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_my_referrals_row).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_received_referrals_row_container).getVisibility());
        assertEquals("Contact Mercy Home Care", ((TextView) home.findViewById(R.id.home_contact_support_text)).getText().toString());
        // The client logo loads asynchronously through the shared client, so the test waits for
        // the drawable.
        waitFor(() -> ((ImageView) home.findViewById(R.id.home_client_image)).getDrawable() != null);

        home.findViewById(R.id.home_pending_referrals_row).performClick();
        Intent pending = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), pending.getComponent().getClassName());
        // The pending row opens MainActivity filtered to pending referrals and passes the account
        // along as JSON.
        assertEquals("pending", pending.getStringExtra("filter"));
        assertNotNull(pending.getStringExtra("account"));
        home.findViewById(R.id.home_contact_support_row).performClick();
        assertEquals(ContactActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A staff account gets the reverse: it can refer a patient but has no pending row.
        HomeActivity staff = open(HomeActivity.class, signIn("staff"));
        assertEquals(View.VISIBLE, staff.findViewById(R.id.home_refer_patient_row).getVisibility());
        assertEquals(View.GONE, staff.findViewById(R.id.home_pending_referrals_row_container).getVisibility());
        staff.findViewById(R.id.home_refer_patient_row).performClick();
        assertEquals(CreateReferralActivity.class.getName(), shadowOf(staff).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactIsUnavailableWithoutPhoneOrEmailSupport() {
        Account account = signIn("multi");
        // Switching the active client to "summit", which has neither phone nor email support,
        // makes the contact row toast instead of opening a screen.
        account.setActiveClientWithSlug("summit");
        HomeActivity home = open(HomeActivity.class, account);
        home.findViewById(R.id.home_contact_support_row).performClick();
        assertEquals(home.getString(R.string.error_support_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void backLogsOutThroughTheBackendAfterConfirming() {
        Account source = signIn("source");
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit().putInt("user_id", 1).commit();
        Robolectric.buildIntentService(RegistrationIntentService.class).create().get().onHandleIntent(null);
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> backend.data.getAsJsonArray("accounts").get(0).getAsJsonObject().toString().contains(token));

        HomeActivity home = open(HomeActivity.class, source);
        // Back on the home screen asks to log out rather than leaving.
        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Cancelling closes the dialog without starting any service.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric records the started service but does not run it, so the test builds the
        // service and runs it with the recorded intent, which carries the result receiver.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent unregister = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UnregistrationIntentService.class.getName(), unregister.getComponent().getClassName());
        Robolectric.buildIntentService(UnregistrationIntentService.class, unregister).create().get().onHandleIntent(unregister);

        // The receiver posts through the main-thread handler, so the test idles the looper until
        // LoginActivity has been started.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Unregistration removes the token from the backend account and clears both stored values,
        // so the defaults come back.
        assertTrue(!backend.data.getAsJsonArray("accounts").get(0).getAsJsonObject().toString().contains(token));
        SecurePreferences preferences = new SecurePreferences(RuntimeEnvironment.getApplication());
        assertEquals("", preferences.getString("device_token", ""));
        assertEquals(-1, preferences.getInt("user_id", -1));
    }

    @Test
    public void theHomeItemOfAScreenAboveReturnsToHome() {
        // This settings screen uses the base class menu, whose home item starts HomeActivity with
        // CLEAR_TOP set.
        SettingsMyInfoActivity info = open(SettingsMyInfoActivity.class, signIn("source"));
        shadowOf(info).clickMenuItem(R.id.action_home);
        Intent home = shadowOf(info).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
