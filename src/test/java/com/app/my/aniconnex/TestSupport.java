package com.app.my.aniconnex;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.view.LoginActivity;
import com.backendless.BackendlessUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: waiting for the server's answers and signing in through the app. */
public class TestSupport {

    /** Runs the main looper, where the SDK's answers arrive, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.yield();
        }
    }

    /**
     * Signs up and logs in through LoginActivity's sign-up form, then runs on to the main menu. The
     * saved login is cleared first, else LoginActivity logs the last user in again.
     */
    public static BackendlessUser signUp(String username, String password, String email) {
        ObjectHolder.emptyInstance();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.aniconnex", 0).edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        login.findViewById(R.id.switch_button).performClick();
        ((EditText) login.findViewById(R.id.username_edit_text)).setText(username);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        ((EditText) login.findViewById(R.id.confirm_password_edit_text)).setText(password);
        ((EditText) login.findViewById(R.id.email_edit_text)).setText(email);
        login.findViewById(R.id.register_button).performClick();
        waitFor(login::isFinishing);
        return ObjectHolder.getInstance().getUser();
    }
}
