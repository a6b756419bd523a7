package com.dalrador.ordercare.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.activities.LoginActivity;
import com.dalrador.ordercare.util.ContextUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Receives FCM pushes, turns each data payload into a system notification that opens
 * LoginActivity, and starts device registration when the token changes.
 */
public class MyFcmListenerService extends FirebaseMessagingService {
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 0;
    private static final String CHANNEL_ID = "DalradorDefaultChannel";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read; title and alert come from its "title" and "alert" keys,
        // so a notification-only message shows no text.
        Map<String, String> data = message.getData();
        sendNotification(data);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("FcmListenerService", "Refreshed token: " + FirebaseInstanceId.getInstance().getToken());

        // findActivity may find no Activity from a service context; the dialog calls in
        // checkPlayServices then receive whatever it returns.
        final Activity mainActivity = ContextUtils.findActivity(getBaseContext());
        // Check device for Play Services APK. If check succeeds, proceed with
        // registration.
        if (checkPlayServices(mainActivity)) {
            // Start IntentService to register this application with FCM.
            Log.d("FcmListenerService", "About to register for Push from Service.");
            // Registration runs in RegistrationIntentService, which reads the token itself rather
            // than using the one passed here.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param data The data received in the notification
     */
    private void sendNotification(Map<String, String> data) {
        // Pass the data of the notification to the LoginActivity
        HashMap<String, Object> extras = new HashMap<>();
        // Copied into a HashMap because putExtra accepts a Serializable, which a plain Map is not.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.put(entry.getKey(), entry.getValue());
        }

        Intent intent = new Intent(this, LoginActivity.class);

        // Add the extras from the notification payload
        intent.putExtra("notification", extras);

        // Start the activity in a fresh task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Grab the id of the push notification or -1
        String pushIdString = String.valueOf(-1);
        // A missing "id" key keeps the -1 default.
        if (data.get("id") != null) {
            pushIdString = data.get("id");
        }

        // Integer.valueOf throws NumberFormatException on a non-numeric "id", such as "abc", and
        // the notification is then never shown.
        int pushId = pushIdString != null ? Integer.valueOf(pushIdString) : -1;

        // Create PendingIntent to pass the information to the activity. A push with the same id
        // updates the extras of the PendingIntent already made for that id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pushId, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Give each notification its own random group
        Random rand = new Random();
        // A random group stops the system from bundling these notifications together.
        String group = String.valueOf(rand.nextInt());

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(data.get("title"))
                        .setContentText(data.get("alert"))
                        .setSmallIcon(R.drawable.notification_icon)
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setAutoCancel(true)
                        .setGroup(group)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Channels exist only on Android O and later; creating one that already exists with
            // the same id is a no-op, so doing it on every push is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.default_push_channel_name);
                String description = getString(R.string.default_push_channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                notificationManager.createNotificationChannel(channel);
            }

            // A random notification id keeps each push from replacing an earlier one, so repeated
            // pushes stack.
            notificationManager.notify(rand.nextInt(), notificationBuilder.build());
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices(final Activity mainActivity) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false, and no registration is started.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // The dialog must be shown on the main thread, and this service does not run on
                // it.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        apiAvailability.getErrorDialog(mainActivity, resultCode,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
            } else {
                Log.i("FirebaseListenerService", "This device is not supported.");
                // Reached for errors the user cannot resolve, and still asks Play Services to try.
                apiAvailability.makeGooglePlayServicesAvailable(mainActivity);
            }
            return false;
        }
        return true;
    }
}
