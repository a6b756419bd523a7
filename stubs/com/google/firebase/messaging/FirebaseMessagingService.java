/*
 * Stand-in for the Firebase push service, which is not served from the registries this project
 * uses. The app's subclass receives pushes and new tokens through these two callbacks; whoever
 * delivers a push (the system's push service on a device, a test here) calls them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
