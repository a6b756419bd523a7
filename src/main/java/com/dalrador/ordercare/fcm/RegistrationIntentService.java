/*
 * Sends this device's Firebase messaging token to the server and, once the server accepts it,
 * stores it in encrypted preferences. onHandleIntent reads the token on the service's worker
 * thread and passes it to sendRegistrationToServer, which posts the request to the main thread.
 * The response callbacks later write through mSecurePrefs, so that field has to be set before the
 * request starts.
 */
package com.dalrador.ordercare.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.RequestParams;
import com.securepreferences.SecurePreferences;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    private SecurePreferences mSecurePrefs;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Created for each intent so that the success callback below has a preference store to
        // write the token into.
        mSecurePrefs = new SecurePreferences(getApplicationContext());

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        String token = instanceId.getToken();

        Log.d(TAG, "Got token from FirebaseInstanceId: " + token);

        // A null token means none is available yet, so nothing is sent or stored.
        if (token != null) {
            sendRegistrationToServer(token);
        }
    }

    private void sendRegistrationToServer(final String token) {
        // The request is built and sent from the main looper, so onHandleIntent returns as soon as
        // the runnable is posted.
        Handler handler = new Handler(getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                params.put("device_token", token);
                params.put("app_id", "com.ordercare");
                params.put("type", "android");

                Log.d(TAG, "device_token: " + token);
                Log.d(TAG, "app_id: " + "com.ordercare");

                Request.post(getResources().getString(R.string.register_device), params, new CustomJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        Log.d(TAG, "Successfully registered for Push: " + token);

                        // The token is saved only after a successful response.
                        // UnregistrationIntentService reads this same key to decide whether to
                        // unregister.
                        SharedPreferences.Editor editor = mSecurePrefs.edit();
                        editor.putString(getString(R.string.shared_pref_device_token), token);
                        editor.commit();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // On failure nothing is stored and nothing is retried; the error is only
                        // logged.
                        Log.e("Registration", "There was an error registering for Push: " + responseString);
                    }
                });
            }
        });
    }
}
