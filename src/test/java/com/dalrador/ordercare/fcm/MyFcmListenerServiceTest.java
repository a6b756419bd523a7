/*
 * Feeds push messages and a new token to the messaging service. A push becomes a notification
 * whose title and text come from the message data, and tapping it opens login with that data
 * attached. A new token starts the registration service, which stores the token on the device and
 * sends it to the backend.
 */
package com.dalrador.ordercare.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalrador.ordercare.AppTest;
import com.dalrador.ordercare.activities.LoginActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.securepreferences.SecurePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class MyFcmListenerServiceTest extends AppTest {
    @Test
    public void aPushBecomesANotificationThatOpensLogin() {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // The first message's title and alert fill the notification, and its content intent
        // targets LoginActivity.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Referral received", "alert", "Ann Baker was received", "id", "7")));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Referral received", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann Baker was received", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoginActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        service.onMessageReceived(new RemoteMessage(Map.of("title", "Referral received", "alert", "Bo Chen was received")));
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Referral received", "alert", "Cy Dunn was received")));
        // Several messages have been shown, so the later notification is found by its text rather
        // than its position. Its intent carries the whole data map as a serializable extra.
        Notification later = shadowOf(manager).getAllNotifications().stream()
                .filter(shown -> "Cy Dunn was received".equals(shown.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        Map<?, ?> data = (Map<?, ?>) shadowOf(later.contentIntent).getSavedIntent().getSerializableExtra("notification");
        assertEquals("Cy Dunn was received", data.get("alert"));
    }

    @Test
    public void aNewTokenIsRegisteredWithTheBackendAndStored() {
        signIn("source");
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("fresh");
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), register.getComponent().getClassName());
        // The started intent is run by hand through onHandleIntent so that registration happens
        // inside the test.
        Robolectric.buildIntentService(RegistrationIntentService.class, register).create().get().onHandleIntent(register);

        // The token compared is the one Firebase reports, not the value given to onNewToken. The
        // test waits until it is saved under device_token, then checks that the backend's first
        // account lists exactly that one token.
        String token = FirebaseInstanceId.getInstance().getToken();
        SecurePreferences preferences = new SecurePreferences(RuntimeEnvironment.getApplication());
        waitFor(() -> token.equals(preferences.getString("device_token", null)));
        assertEquals("[\"" + token + "\"]", backend.data.getAsJsonArray("accounts").get(0).getAsJsonObject().get("device_tokens").toString());
    }
}
