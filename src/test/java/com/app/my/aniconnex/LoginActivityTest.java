/*
 * Builds the login screen under Robolectric, checks that the password field exists, then submits a
 * three-letter username and reads the toast that the username check shows.
 */
package com.app.my.aniconnex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.app.my.aniconnex.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startsWithTheLoginFormAndChecksTheUsername() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText username = activity.findViewById(R.id.username_edit_text);
        assertNotNull(activity.findViewById(R.id.password_edit_text));

        // Three characters is below the five-character minimum named in the toast, and the
        // password is given a plausible value, so the username rule is the one expected to answer.
        username.setText("abc");
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText("secret1");
        activity.findViewById(R.id.login_button).performClick();

        assertEquals("Username have to be at least 5 characters", ShadowToast.getTextOfLatestToast());
    }
}
