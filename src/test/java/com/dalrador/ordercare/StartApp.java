/*
 * Drives the real sign-in form, not AppTest.signIn, so LoginActivity's validation, request and
 * navigation all run. A finished login screen counts as success and a toast as refusal. On success
 * it builds the screen that LoginActivity started from its recorded intent and lets it load
 * briefly. It then walks the visible view tree and prints every non-empty text.
 */
package com.dalrador.ordercare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrador.ordercare.activities.LoginActivity;
import com.dalrador.ordercare.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start example, not a test: Robolectric hosts the app as a device would. With
 * AppTest's backend stand-in running, it opens the launcher's screen, signs in with -Dusername and
 * -Dpassword and prints the screen that opens.
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        // Taking the intent from the package manager uses the manifest's launcher entry rather
        // than naming the class.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(System.getProperty("username", "staff"));
        ((EditText) login.findViewById(R.id.login_password)).setText(System.getProperty("password", "password1"));
        login.findViewById(R.id.login_sign_in_button).performClick();
        // LoginActivity toasts on refusal, whether from an invalid account or a failed request,
        // and finishes on the way out after a good sign-in.
        waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        if (!login.isFinishing()) {
            System.out.println("Sign-in refused: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        Intent top = shadowOf(login).getNextStartedActivity();
        Activity screen = start(top);
        // end is fixed outside the lambda, so waitFor keeps idling the main looper for about 1.5
        // seconds, letting the new screen's requests fill its views well within the ten-second
        // limit.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view is skipped with all its children, so rows set to GONE print nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
