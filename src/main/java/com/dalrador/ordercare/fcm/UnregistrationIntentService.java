/*
 * Removes this device's push registration from the server, then clears the stored user id and
 * device token and tells the caller it is done. onHandleIntent loads the optional result receiver
 * and the stored values into fields. With a stored token it posts the unregister request to the
 * main thread; otherwise it finishes at once. Both the success and failure callbacks clear the
 * token and call sendOnComplete, so the caller is notified and the local login data is removed
 * whatever the server answers.
 */
package com.dalrador.ordercare.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

import com.dalrador.ordercare.R;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.loopj.android.http.RequestParams;
import com.securepreferences.SecurePreferences;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class UnregistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    private Context mContext;
    private SecurePreferences mSecurePrefs;
    /**
     * Optional: when the caller passes no "onCompleteReceiver" extra, this stays null and
     * completion is not reported.
     */
    private ResultReceiver mReceiver;
    private int mUserId;
    private String mToken;

    public UnregistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        mContext = this;
        mReceiver = intent.getParcelableExtra("onCompleteReceiver");
        mSecurePrefs = new SecurePreferences(mContext);
        // -1 stands for no stored user id and is sent as is in the request.
        mUserId = mSecurePrefs.getInt(getResources().getString(R.string.shared_pref_user_id), -1);
        mToken = mSecurePrefs.getString(getResources().getString(R.string.shared_pref_device_token), "");

        // An empty token, whether stored that way or absent, means there is nothing to unregister.
        // No request is made, but the stored values are still cleared.
        if (!mToken.equals("")) {
            sendUnregistrationToServer();
        } else {
            sendOnComplete();
        }
    }

    private void sendUnregistrationToServer() {
        Handler handler = new Handler(getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                params.put("device_token", mToken);
                params.put("app_id", "com.ordercare");
                params.put("type", "android");
                // Unlike registration, the user id is sent as well.
                params.put("user_id", mUserId);

                Request.post(getResources().getString(R.string.unregister_device), params, new CustomJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        clearDeviceToken();
                        sendOnComplete();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        clearDeviceToken();
                        sendOnComplete();
                    }
                });
            }
        });
    }

    private void clearDeviceToken() {
        SharedPreferences.Editor editor = mSecurePrefs.edit();
        editor.remove(getResources().getString(R.string.shared_pref_device_token));
        editor.commit();
    }

    /**
     * Removes the token again along with the user id, so both keys are gone after either path. The
     * receiver gets result code 0 with an empty bundle.
     */
    private void sendOnComplete() {
        SharedPreferences.Editor editor = mSecurePrefs.edit();
        editor.remove(getResources().getString(R.string.shared_pref_user_id));
        editor.remove(getResources().getString(R.string.shared_pref_device_token));
        editor.commit();

        if (mReceiver != null) {
            Bundle bundle = new Bundle();
            mReceiver.send(0, bundle);
        }
    }
}
