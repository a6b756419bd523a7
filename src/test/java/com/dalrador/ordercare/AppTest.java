package com.dalrador.ordercare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrador.ordercare.models.Account;
import com.dalrador.ordercare.request.CustomJsonHttpResponseHandler;
import com.dalrador.ordercare.request.Request;
import com.loopj.android.http.RequestParams;

import backend.BackendStandIn;
import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: a fresh backend stand-in for each test, at the address that the build
 * gives Request, and helpers that let the main looper run until the app has its answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStandIn.start(System.getProperty("ordercare.baseUrl"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Signs in through Request, as LoginActivity does, so that the shared client has the session. */
    public static Account signIn(String username, String password) {
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        final AtomicReference<String> answer = new AtomicReference<>();
        Request.post("api/login/", params, new CustomJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer.set(response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                answer.set("");
            }
        });
        waitFor(() -> answer.get() != null);
        return Ordercare.mGson.fromJson(answer.get(), Account.class);
    }

    public static Account signIn(String username) {
        return signIn(username, "password1");
    }

    /** Starts the screen as the app does, with the account as JSON under "account". */
    public static <T extends Activity> T open(Class<T> screen, Account account, String... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.dalrador.ordercare", screen.getName());
        intent.putExtra("account", Ordercare.mGson.toJson(account));
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Scrolls the list down to its last rows, as a user's swipe does. */
    public static void scrollDown(ListView list) {
        int count = list.getAdapter().getCount();
        shadowOf(list).getOnScrollListener().onScroll(list, 1, count - 1, count);
    }

    /** The list's row at that position, as the list would show it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Opens the date picker behind the view and picks that date (month from 0). */
    public static void pickDate(View picker, int year, int month, int day) {
        picker.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).getOnDateSetListenerCallback().onDateSet(dialog.getDatePicker(), year, month, day);
    }

    /** The screen that the activity started last, opened as the app would open it. */
    public static Activity next(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    public static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
