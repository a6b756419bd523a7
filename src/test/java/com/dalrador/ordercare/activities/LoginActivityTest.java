/*
 * Drives the sign-in screen through Robolectric against the backend that AppTest provides, filling
 * both fields, clicking the button and checking where each outcome leads. A good sign-in stores
 * the user id, starts device registration and launches two activities. An account with two clients
 * goes to organization selection. An empty field, a wrong password and an administrator account
 * each stop on the login screen with an error.
 */
package com.dalrador.ordercare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.R;
import com.dalrador.ordercare.fcm.RegistrationIntentService;
import com.securepreferences.SecurePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
    /**
     * Builds a fresh activity through its full lifecycle on every call, so each test starts from
     * an empty form. The click is what starts sign-in, and the returned activity is what the tests
     * then poll.
     */
    private LoginActivity signInWith(String username, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in_button).performClick();
        return login;
    }

    @Test
    public void aGoodSignInKeepsTheIdRegistersTheDeviceAndOpensHomeWithTheGroupsScreen() {
        LoginActivity login = signInWith("rep", "password1");
        // The login screen finishing marks the end of the asynchronous sign-in, so the stored id
        // and the started intents are checked only after it.
        waitFor(login::isFinishing);

        SecurePreferences preferences = new SecurePreferences(RuntimeEnvironment.getApplication());
        assertEquals(3, preferences.getInt(login.getString(R.string.shared_pref_user_id), -1));
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Started activities come out in launch order: MainActivity with the received filter comes
        // before HomeActivity, so swapping these two reads would fail.
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("received", main.getStringExtra("filter"));
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAccountWithTwoClientsChoosesItsOrganizationFirst() {
        LoginActivity login = signInWith("multi", "password1");
        waitFor(login::isFinishing);
        assertEquals(OrganizationSelectActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldIsMarkedAndNothingIsSent() {
        LoginActivity login = signInWith("rep", "");
        // Only the password is blank, so the check happens before any request is sent: the
        // username has no error, no toast appears and no registration service is started.
        waitFor(() -> true);
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.login_password)).getError());
        assertNull(((EditText) login.findViewById(R.id.login_username)).getError());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        LoginActivity login = signInWith("rep", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to sign in with the username and password given", ShadowToast.getTextOfLatestToast());
        // A refused password leaves the screen open so the user can try again.
        assertTrue(!login.isFinishing());
    }

    @Test
    public void anAdministratorIsRefused() {
        LoginActivity login = signInWith("admin", "password1");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.error_invalid_account), ShadowToast.getTextOfLatestToast());
        // The credentials are accepted by the server but the account is refused by the app, so no
        // screen is launched.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
