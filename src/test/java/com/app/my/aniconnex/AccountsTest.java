/*
 * Drives the login, sign-up, password reset, guest, logout and main menu screens under Robolectric
 * against StandIn. StandIn is loaded once for the class from accounts-data.txt. The helpers type
 * into fields, click buttons and wait for toasts, because server replies arrive after the click
 * returns. Results are read from toasts, view visibility, the next started intent, ObjectHolder's
 * user and URL, and the shared preferences where the app keeps stored credentials.
 */
package com.app.my.aniconnex;

import static com.app.my.aniconnex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.view.LoginActivity;
import com.app.my.aniconnex.view.MenuActivity;
import com.app.my.aniconnex.view.RegisterUserActivity;
import com.app.my.aniconnex.view.SingleActivity;
import com.app.my.aniconnex.view.TabActivity;
import com.app.my.aniconnex.view.WebPageActivity;
import com.backendless.Backendless;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Runs once for the whole class, not before each test.
     */
    @BeforeClass
    public static void server() {
        StandIn.restart("src/test/resources/accounts-data.txt");
    }

    /**
     * Builds the login screen through its full create, start and resume cycle, so it may already
     * have begun a stored-credential login when this returns.
     */
    private static LoginActivity login(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The toast shadow is reset first so a toast left by an earlier click cannot pass as this
     * click's answer. The wait then returns the latest toast shown after the click.
     */
    private static String toastAfter(Activity a, int button) {
        ShadowToast.reset();
        a.findViewById(button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Pops the next intent the activity started and returns its target class name. It throws a
     * NullPointerException if nothing was started or the intent has no component.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Mode 0 is private; the app keeps app_username and app_password in this file.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.aniconnex", 0);
    }

    /** A refusal shows the server's message and the form; then the right password goes on to the menu. */
    @Test
    public void logsInAndStoresTheCredentials() {
        LoginActivity a = login(new Intent());
        type(a, R.id.username_edit_text, "alice1");
        type(a, R.id.password_edit_text, "wrong12");
        assertEquals("Wrong password", toastAfter(a, R.id.login_button));
        assertEquals(View.VISIBLE, a.findViewById(R.id.register_content).getVisibility());

        type(a, R.id.password_edit_text, "secret1");
        a.findViewById(R.id.login_button).performClick();
        // Login ends by finishing the screen, so waiting on isFinishing waits out the server
        // reply.
        waitFor(a::isFinishing);
        assertEquals(MenuActivity.class.getName(), next(a));
        assertEquals("alice1", ObjectHolder.getInstance().getUser().getProperty("username"));
        // Only the password key is checked here; the username key is checked in the sign-up test.
        assertEquals("secret1", prefs().getString("app_password", null));
    }

    @Test
    public void logsInAtStartWithTheStoredCredentials() {
        // commit writes synchronously, so the credentials are in place before the login screen is
        // created and reads them.
        prefs().edit().putString("app_username", "bobby1").putString("app_password", "secret2").commit();
        LoginActivity a = login(new Intent());
        // Nothing is typed, so the finished screen shows that the stored bobby1 pair was used at
        // start.
        waitFor(a::isFinishing);
        assertEquals(MenuActivity.class.getName(), next(a));
        assertEquals("bobby1", ObjectHolder.getInstance().getUser().getProperty("username"));
    }

    @Test
    public void signsUpThenLogsIn() {
        // TestSupport.signUp returns the new user, and the stored username shows that the sign-up
        // also saved the credentials.
        assertEquals("carol1", TestSupport.signUp("carol1", "secret3", "carol@mail.com").getProperty("username"));
        assertEquals("carol1", prefs().getString("app_username", null));
    }

    /** The checks of the login and sign-up forms, in the order the app makes them. */
    @Test
    public void refusesBadInput() {
        // Inputs are set so each step fails on exactly one check. A valid password is typed first,
        // so the username checks are what fail. A valid username follows, so the length check
        // fails next.
        LoginActivity a = login(new Intent());
        type(a, R.id.password_edit_text, "secret1");
        type(a, R.id.username_edit_text, "o'brien");
        assertEquals("Username cannot contain characters like '", toastAfter(a, R.id.login_button));
        // The name holds a blocked word, so it passes the quote check and fails the word check.
        type(a, R.id.username_edit_text, "myfuckname");
        assertEquals("Username contain inappropriate words", toastAfter(a, R.id.login_button));
        type(a, R.id.username_edit_text, "alice1");
        type(a, R.id.password_edit_text, "short");
        assertEquals("Password have to be at least 6 characters", toastAfter(a, R.id.login_button));

        // Switches the form to sign-up, which shows the email and confirm-password fields used
        // below.
        a.findViewById(R.id.switch_button).performClick();
        type(a, R.id.password_edit_text, "secret1");
        type(a, R.id.email_edit_text, "alice@mail");
        assertEquals("Please enter a valid email address", toastAfter(a, R.id.register_button));
        type(a, R.id.email_edit_text, "new@mail.com");
        type(a, R.id.confirm_password_edit_text, "secret2");
        assertEquals("Confirm Password doesn't match Password", toastAfter(a, R.id.register_button));
        type(a, R.id.confirm_password_edit_text, "secret1");
        // With every field valid, the refusal comes from the server, since alice1 is in the loaded
        // accounts.
        assertEquals("This username is already taken", toastAfter(a, R.id.register_button));
    }

    @Test
    public void resetsThePasswordOnlyForAMatchingUsernameAndEmail() {
        LoginActivity a = login(new Intent());
        a.findViewById(R.id.forgot_password_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.email_edit_text).getVisibility());
        type(a, R.id.username_edit_text, "alice1");
        type(a, R.id.email_edit_text, "bobby@mail.com");
        // An email not registered to alice1 is refused even though the username exists.
        assertEquals("Username/email does not match", toastAfter(a, R.id.reset_password_button));
        type(a, R.id.email_edit_text, "alice@mail.com");
        assertEquals("Password have been reset, please check your email", toastAfter(a, R.id.reset_password_button));
        assertEquals(View.GONE, a.findViewById(R.id.email_edit_text).getVisibility());
    }

    @Test
    public void guestSeesTheMenuWithoutTheSignedInRows() {
        LoginActivity a = login(new Intent());
        // No wait is needed here, unlike a password login: the menu intent is already started when
        // the click returns.
        a.findViewById(R.id.login_as_guest_button).performClick();
        assertEquals(MenuActivity.class.getName(), next(a));
        assertNull(ObjectHolder.getInstance().getUser());
        // A new menu built with no user hides rows three and four and opens a dialog.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.table_row_three).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.table_row_four).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void linksOfTheLoginScreen() {
        LoginActivity a = login(new Intent());
        // The terms text opens the in-app web page screen and passes it the URL through
        // ObjectHolder rather than the intent.
        a.findViewById(R.id.term_message).performClick();
        assertEquals(WebPageActivity.class.getName(), next(a));
        assertEquals("http://www.app-site.example/disclaimer.html", ObjectHolder.getInstance().getURL());

        // The four link buttons, by position: share through a chooser wrapping ACTION_SEND, the
        // site in the in-app browser, the system downloads list, and an https page opened outside
        // the app.
        ViewGroup links = a.findViewById(R.id.link_button_group);
        links.getChildAt(0).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        links.getChildAt(1).performClick();
        assertEquals(WebPageActivity.class.getName(), next(a));
        assertEquals("http://www.app-site.example/", ObjectHolder.getInstance().getURL());
        links.getChildAt(2).performClick();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(a).getNextStartedActivity().getAction());
        links.getChildAt(3).performClick();
        Intent outside = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https", outside.getData().getScheme());
    }

    /** Started after the launcher, which sets up the SDK. */
    @Test
    public void registerUserScreenSignsUpAndGoesBack() {
        // The login screen is built only for its start-up work. Emptying the holder then clears
        // any user left by earlier tests, so the user checked below comes from this registration.
        login(new Intent());
        ObjectHolder.emptyInstance();
        RegisterUserActivity r = Robolectric.buildActivity(RegisterUserActivity.class, new Intent()).setup().get();
        assertEquals(View.VISIBLE, r.findViewById(R.id.email_edit_text).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.register_button).getVisibility());
        // This screen checks for empty fields in the order username, email, password, each with
        // its own message.
        assertEquals("Username cannot be empty.", toastAfter(r, R.id.register_button));
        type(r, R.id.username_edit_text, "dave01");
        assertEquals("Email cannot be empty.", toastAfter(r, R.id.register_button));
        type(r, R.id.email_edit_text, "dave@mail.com");
        assertEquals("Password cannot be empty.", toastAfter(r, R.id.register_button));
        type(r, R.id.password_edit_text, "secret4");
        r.findViewById(R.id.register_button).performClick();
        waitFor(r::isFinishing);
        assertEquals("Registration Successful!", ShadowToast.getTextOfLatestToast());
        assertEquals(MenuActivity.class.getName(), next(r));
        assertEquals("dave01", ObjectHolder.getInstance().getUser().getProperty("username"));

        // A new instance is needed, since the first one has finished.
        r = Robolectric.buildActivity(RegisterUserActivity.class, new Intent()).setup().get();
        r.findViewById(R.id.login_button).performClick();
        assertEquals(LoginActivity.class.getName(), next(r));
        assertTrue(r.isFinishing());
    }

    /**
     * Clicks a menu button, then checks the screen it started and that screen's AppTitle extra. It
     * returns the setup the menu left in ObjectHolder as "Title:FragmentClass " pairs, such as
     * "Search:SearchFragment " for the search button. Each fragment is built from its stored name,
     * where clause, sort and collection flags, so the class shown is what that tab would display.
     */
    private static String open(ActivityController<MenuActivity> c, View button, Class<?> screen, String title) {
        button.performClick();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(title, i.getStringExtra("AppTitle"));
        // The menu is paused and resumed, as when the started screen is left, before the next
        // button is clicked.
        c.pause().resume();
        // Plain concatenation; each pair keeps a trailing space, which the expected strings
        // include.
        String s = "";
        for (SetupFragmentData d : ObjectHolder.getInstance().getSetupFragmentDataList()) {
            s += d.getTitle() + ":" + Constants.getFragmentByName(d.getFragmentName(), d.getWhereClause(),
                    d.getSortBy(), d.isCollectionPage(), d.isUserCollectionPage()).getClass().getSimpleName() + " ";
        }
        return s;
    }

    /** Each button's screen and setup, and the inbox count of a signed-in user. */
    @Test
    public void menuOpensEachSection() {
        // alice1 logs in first so the signed-in buttons work and the inbox count toast appears;
        // her one mail comes from the loaded data.
        LoginActivity a = login(new Intent());
        type(a, R.id.username_edit_text, "alice1");
        type(a, R.id.password_edit_text, "secret1");
        a.findViewById(R.id.login_button).performClick();
        waitFor(a::isFinishing);
        ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity m = c.get();
        waitFor(() -> "You have total: 1 mails in your inbox".equals(ShadowToast.getTextOfLatestToast()));

        View anime = m.findViewById(R.id.button_one);
        assertEquals("Updated:AnimeListFragment Recently Added:AnimeListFragment Dub:AnimeListFragment "
                + "Schedule:TimeTableFragment ", open(c, anime, TabActivity.class, "Anime"));
        // The expected null title means single-fragment screens are started with no AppTitle
        // value.
        assertEquals("Discussion Post Category:ForumMenuFragment ",
                open(c, m.findViewById(R.id.button_two), SingleActivity.class, null));
        // The music button is reached by position, as the third child of the anime button's
        // grandparent.
        assertEquals("Recent:MusicListFragment Recommend:MusicListFragment All:MusicListFragment ",
                open(c, ((ViewGroup) anime.getParent().getParent()).getChildAt(2), TabActivity.class, "Music"));
        assertEquals("WatchList:AnimeWatchListFragment History:AnimeWatchListFragment ",
                open(c, m.findViewById(R.id.button_eleven), TabActivity.class, "WatchList"));
        assertEquals("Search:SearchFragment ", open(c, m.findViewById(R.id.button_twelve), SingleActivity.class, null));
        assertEquals("Profile:MyAccountFragment Friend List:FriendListFragment Block List:BlackListFragment ",
                open(c, m.findViewById(R.id.button_five), TabActivity.class, "Account"));
        // For the collection button only the screen and title are checked; its setup is not
        // compared.
        open(c, m.findViewById(R.id.button_six), TabActivity.class, "Collection");
        assertEquals("Inbox:MailListFragment Sent:SentMailListFragment ",
                open(c, m.findViewById(R.id.button_seven), TabActivity.class, "Mail"));
        assertEquals("Wishlist/Feedback:FeedbackFragment ",
                open(c, m.findViewById(R.id.button_eight), SingleActivity.class, null));
        // The page button passes the browser screen a URL through ObjectHolder, which is checked
        // next.
        open(c, m.findViewById(R.id.button_nine), WebPageActivity.class, null);
        assertEquals("https://www.facebook.com/example.page/", ObjectHolder.getInstance().getURL());
        // shareApp is the share handler, called directly with a null view; it starts a chooser
        // intent.
        m.shareApp(null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(m).getNextStartedActivity().getAction());
    }

    /** Logging out goes back to the login screen, which does not log in by itself but logs in again on request. */
    @Test
    public void logsOutAndLogsInAgain() {
        // Signs up erin01 and logs her in, so the menu is built for a signed-in user.
        TestSupport.signUp("erin01", "secret5", "erin@mail.com");
        MenuActivity m = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The logout button ends the backend session and starts the login screen with a logout
        // extra set to true.
        m.findViewById(R.id.button_ten).performClick();
        waitFor(m::isFinishing);
        assertNull(Backendless.UserService.CurrentUser());
        Intent back = shadowOf(m).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("logout", false));

        // The login screen is built from that same intent, so the logout extra keeps it from
        // logging in by itself while the form shows the stored username.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.register_content).getVisibility());
        assertEquals("erin01", ((EditText) a.findViewById(R.id.username_edit_text)).getText().toString());
        // No password is typed, so this login relies on what the screen filled in from the stored
        // credentials.
        a.findViewById(R.id.login_button).performClick();
        waitFor(a::isFinishing);
        assertEquals(MenuActivity.class.getName(), next(a));
        assertEquals("erin01", Backendless.UserService.CurrentUser().getProperty("username"));
    }
}
