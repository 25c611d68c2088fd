/*
 * Drives the account screen through Robolectric against a server that StandIn restarts with no
 * data file. Each test starts from TestSupport.signUp, opens the account tabs from the main menu,
 * types into the fields and clicks update, then checks the toast the click ends with. The helpers
 * share Robolectric's global toast state, so each resets it before its click and waits for a new
 * toast. The image helper also replays the pick and crop results the screen asks Android for.
 * Saved values are checked again by logging in afresh and reading the user ObjectHolder keeps.
 */
package com.app.my.aniconnex;

import static com.app.my.aniconnex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.view.LoginActivity;
import com.app.my.aniconnex.view.MenuActivity;
import com.app.my.aniconnex.view.TabActivity;
import com.backendless.BackendlessUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    @BeforeClass
    public static void server() {
        // Runs once for the class, so both tests share one server and must use distinct usernames
        // and emails.
        StandIn.restart(null);
    }

    /** The account tabs, opened with the main menu's account button. */
    private static TabActivity openAccount() {
        // setup() runs the whole create, start and resume cycle, so the buttons exist. The menu's
        // click only records an intent, and that intent is what builds the account tabs.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.button_five).performClick();
        return Robolectric.buildActivity(TabActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity a, int id) {
        // EditText extends TextView, so this also reads the editable fields.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks update and returns the toast it ends with. */
    private static String update(Activity a) {
        // Without the reset, a toast left from an earlier step would end the wait at once and its
        // old text would be returned.
        ShadowToast.reset();
        a.findViewById(R.id.update_account_button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in through the login screen; returns the refusal, or null once logged in. */
    private static String login(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("logout", true)).setup().get();
        type(login, R.id.username_edit_text, username);
        type(login, R.id.password_edit_text, password);
        ShadowToast.reset();
        login.findViewById(R.id.login_button).performClick();
        // The toast was reset just before, so a login that finishes the screen without a toast
        // makes the next line return null.
        waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks the image at path and feeds the crop result the way Android would. */
    private static void pickImage(TabActivity tab, String path, Bitmap cropped) {
        // A query of this uri returns one row whose DATA column holds path. When path is null,
        // that row holds null.
        Uri uri = Uri.parse("content://picker.test/images/1");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{path}});
        shadowOf(tab.getContentResolver()).setCursor(uri, cursor);
        // Clearing makes the next read return the pick intent of this click, not an intent left
        // from earlier.
        shadowOf(tab).clearNextStartedActivities();
        tab.findViewById(R.id.profile_image).performClick();
        Intent pick = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(tab).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent crop = shadowOf(tab).getNextStartedActivity();
        // With no file path the screen starts no crop, so no second intent is queued.
        if (path == null) {
            assertNull(crop);
            return;
        }
        assertEquals(Uri.fromFile(new File(path)), crop.getData());
        ShadowToast.reset();
        // A null bitmap is fed as a cancelled crop with a null "data" extra. Both outcomes must
        // still end with the same toast.
        shadowOf(tab).receiveResult(crop, cropped == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("data", cropped));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Profile image updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsAndUpdatesTheAccountAndItsProfileImage() throws Exception {
        BackendlessUser user = TestSupport.signUp("account1", "secret1", "null@null.com");
        TabActivity tab = openAccount();
        assertEquals("account1", text(tab, R.id.my_account_username_label));
        assertEquals("", text(tab, R.id.my_account_email_edit_text));
        assertEquals("", text(tab, R.id.my_account_status_edit_text));
        assertEquals("0", text(tab, R.id.my_account_number_of_anime_label));

        type(tab, R.id.my_account_email_edit_text, "account1@mail");
        // "account1@mail" has no dotted ending and is refused. The ".com" form on the next line
        // passes.
        assertEquals("Please enter a valid email address", update(tab));
        type(tab, R.id.my_account_email_edit_text, "account1@mail.com");
        type(tab, R.id.my_account_status_edit_text, "Watching");
        assertEquals("Update Successful", update(tab));

        // The same bitmap is written to a real temp file and also returned as the crop result.
        // assertSame below proves the view shows that exact object.
        Bitmap cropped = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickImage(tab, file.getPath(), cropped);
        ImageView image = (ImageView) tab.findViewById(R.id.profile_image);
        assertSame(cropped, ((BitmapDrawable) image.getDrawable()).getBitmap());
        // Until the upload completes, profileUrl holds the string "null", not a null reference.
        waitFor(() -> !user.getProperty("profileUrl").equals("null"));
        String url = user.getProperty("profileUrl").toString();
        // The stored name ends in .jpeg, based on the object id, even though the picked file is a
        // PNG.
        assertTrue(url.endsWith("/profileimgs/" + user.getObjectId() + ".jpeg"));
        // A second image replaces the first: the old file is removed, then the new one uploaded.
        pickImage(tab, file.getPath(), null);
        // An image with no file path, as one kept in the cloud, starts no crop.
        pickImage(tab, null, null);
        // Read after both later picks, the url must still serve a non-empty file.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        // A null result means logged in. The asserts then read the user the server returned, not
        // the screen's fields.
        assertNull(login("account1", "secret1"));
        BackendlessUser saved = ObjectHolder.getInstance().getUser();
        assertEquals("account1@mail.com", saved.getEmail());
        assertEquals("Watching", saved.getProperty("status"));
        assertEquals(url, saved.getProperty("profileUrl"));
        ImageView shown = (ImageView) openAccount().findViewById(R.id.profile_image);
        // Reopening the tabs loads the saved image from its url, which arrives later.
        waitFor(() -> shown.getDrawable() != null);
    }

    @Test
    public void changesThePasswordWithTheOldOneAndAMatchingNewOne() {
        TestSupport.signUp("account2b", "secret1", "taken2@mail.com");
        TestSupport.signUp("account2", "secret1", "account2@mail.com");
        TabActivity tab = openAccount();
        tab.findViewById(R.id.change_password_button).performClick();
        // The password fields stay hidden until this button shows their container.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.my_account_password_container).getVisibility());
        // A refused update changes no password, and the next update without one sends none.
        type(tab, R.id.my_account_email_edit_text, "taken2@mail.com");
        type(tab, R.id.my_account_old_password_edit_text, "secret1");
        type(tab, R.id.my_account_password_edit_text, "secret5");
        type(tab, R.id.my_account_confirm_password_edit_text, "secret5");
        assertEquals("This email is already in use", update(tab));
        type(tab, R.id.my_account_email_edit_text, "account2@mail.com");
        type(tab, R.id.my_account_old_password_edit_text, "");
        type(tab, R.id.my_account_password_edit_text, "");
        type(tab, R.id.my_account_confirm_password_edit_text, "");
        assertEquals("Update Successful", update(tab));
        // Each row holds old password, new, confirm and the expected toast. Only the last row
        // succeeds: "abc" is 3 characters, under 6, and secret2 against secret3 fails the match.
        // Row five accepting secret1 shows that the refused update above did not set secret5.
        String[][] cases = {
                {"secret9", "secret2", "secret2", "Your old password is incorrect"},
                {"", "secret2", "secret2", "Please enter your old password"},
                {"secret1", "abc", "abc", "Password have to be at least 6 characters"},
                {"secret1", "secret2", "secret3", "Confirm Password doesn't match Password"},
                {"secret1", "secret2", "secret2", "Update Successful"}};
        for (String[] c : cases) {
            type(tab, R.id.my_account_old_password_edit_text, c[0]);
            type(tab, R.id.my_account_password_edit_text, c[1]);
            type(tab, R.id.my_account_confirm_password_edit_text, c[2]);
            assertEquals(c[3], update(tab));
        }
        // After the change, the old secret1 is refused and secret2 logs in.
        assertEquals("Wrong password", login("account2", "secret1"));
        assertNull(login("account2", "secret2"));
    }
}
