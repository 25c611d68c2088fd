/*
 * Tests the search screen, the user result list and profiles, and the friend and block lists,
 * through Robolectric against a server that StandIn restarts with the rows of users-data.txt.
 * Helpers start each screen from the intent the previous screen recorded, so a test walks menu,
 * search form, result list, profile and mail the way a user would. search checks the where clause
 * the form leaves as the first entry of ObjectHolder's setup data list. Friend and block lists
 * live in the local DBHelper database, which the tests seed and read directly.
 */
package com.app.my.aniconnex;

import static com.app.my.aniconnex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.my.aniconnex.model.Anime;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.utilities.DBHelper;
import com.app.my.aniconnex.view.BlackListFragment;
import com.app.my.aniconnex.view.FriendListFragment;
import com.app.my.aniconnex.view.LoginActivity;
import com.app.my.aniconnex.view.MailActivity;
import com.app.my.aniconnex.view.MailListFragment;
import com.app.my.aniconnex.view.MenuActivity;
import com.app.my.aniconnex.view.SingleActivity;
import com.app.my.aniconnex.view.TabActivity;
import com.app.my.aniconnex.view.WebPageActivity;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchUsersTest {

    @BeforeClass
    public static void server() {
        // The result counts asserted below depend on the rows of this data file.
        StandIn.restart("src/test/resources/users-data.txt");
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the views can be found right after.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The search screen, opened from the main menu. */
    private static SingleActivity openSearch(Activity menu) {
        menu.findViewById(R.id.button_twelve).performClick();
        return start(SingleActivity.class, shadowOf(menu).getNextStartedActivity());
    }

    /** Clicks search, checks the clause it hands on and returns the result screen it starts. */
    private static Intent search(Activity s, String clause) {
        s.findViewById(R.id.search_search_button).performClick();
        // Generated clauses end with a trailing space, and an empty form yields "". The expected
        // strings must match that exactly.
        assertEquals(clause, ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getWhereClause());
        return shadowOf(s).getNextStartedActivity();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
    }

    /**
     * The result screen fills its adapter later, so the count is read only once the adapter is
     * set.
     */
    private static int results(Intent intent, int list) {
        RecyclerView r = (RecyclerView) start(SingleActivity.class, intent).findViewById(list);
        waitFor(() -> r.getAdapter() != null);
        return r.getAdapter().getItemCount();
    }

    @Test
    public void searchBuildsEachCategorysClauseAndOpensTheResults() {
        ObjectHolder.emptyInstance();
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.login_as_guest_button).performClick();
        SingleActivity s = openSearch(start(MenuActivity.class, shadowOf(login).getNextStartedActivity()));

        search(s, "");
        type(s, R.id.search_anime_name, "moon");
        // The clause shows how positions map: genre spinner one at 4 gives Drama and spinner three
        // at 3 gives Comedy. Type 1 gives TV, sub 1 gives sub = '2', and year 1 gives 2016.
        // Spinner two, left unset, adds nothing.
        select(s, R.id.search_anime_genre_spinner_one, 4);
        select(s, R.id.search_anime_genre_spinner_three, 3);
        select(s, R.id.search_anime_type_spinner, 1);
        select(s, R.id.search_anime_sub_spinner, 1);
        select(s, R.id.search_anime_year_spinner, 1);
        assertEquals(1, results(search(s, "name LIKE '%moon%' AND genre LIKE '%Drama%' AND genre LIKE '%Comedy%' AND "
                + "episode LIKE '%TV%' AND sub = '2' AND year = '2016' "), R.id.anime_recycler_view));

        s.findViewById(R.id.search_music_category).performClick();
        type(s, R.id.search_music_name, "minato");
        type(s, R.id.search_music_source, "harbor");
        // The name is matched against name or japaneseName in parentheses, so the AND on source
        // applies to both.
        assertEquals(1, results(search(s, "(name LIKE '%minato%' OR japaneseName LIKE '%minato%') AND "
                + "source LIKE '%harbor%' "), R.id.music_recycler_view));
        // An empty artist or source field adds no filter, so a song with no source is found by name.
        type(s, R.id.search_music_name, "shizuka");
        type(s, R.id.search_music_source, "");
        assertEquals(1, results(search(s, "(name LIKE '%shizuka%' OR japaneseName LIKE '%shizuka%') "),
                R.id.music_recycler_view));
        type(s, R.id.search_music_name, "");
        type(s, R.id.search_music_artist, "blue tern");
        // With only the artist set, the clause has that one filter and two songs match.
        assertEquals(2, results(search(s, "artist LIKE '%blue tern%' "), R.id.music_recycler_view));

        s.findViewById(R.id.search_thread_category).performClick();
        type(s, R.id.search_thread_title, "best");
        // Category position 3 gives category = '2', an equality and not a LIKE.
        select(s, R.id.search_thread_category_spinner, 3);
        assertEquals(1, results(search(s, "title LIKE '%best%' AND category = '2' "), R.id.forum_recycler_view));

        s.findViewById(R.id.search_user_category).performClick();
        type(s, R.id.search_user_username, "o'brien");
        // The apostrophe is doubled to o''brien inside the quoted pattern. This search is not
        // opened.
        search(s, "username LIKE '%o''brien%' ");
        type(s, R.id.search_user_username, "ab");
        s.findViewById(R.id.search_search_button).performClick();
        // "ab" has 2 characters, under the minimum of 3. The search is refused before any clause
        // is handed on and nothing starts.
        assertEquals("Username have to be at least 3 characters", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());

        s.findViewById(R.id.search_anime_category).performClick();
        s.findViewById(R.id.search_anime_full_anime_list).performClick();
        assertEquals(WebPageActivity.class.getName(), started(s));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String started(Activity a) {
        // Reads and removes the oldest recorded intent, so repeated calls walk the started screens
        // in order.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Confirms the open SweetAlertDialog and returns the toast it ends with. */
    private static String confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // The confirm action's toast is read right after the click with no wait.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The view of the given tab screen's page. */
    private static View page(TabActivity tab, Class<?> type) {
        // Returns the view of the first attached fragment of that class, or null when none is
        // attached.
        for (Fragment f : tab.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        return null;
    }

    @Test
    public void userResultOpensTheProfileWithMailFriendBlockAndCollection() {
        BackendlessUser collector = TestSupport.signUp("matecollector", "secret1", "matecollector@mail.com");
        // The status and a collection of two anime, saved as the account and anime screens save them
        collector.setProperty("status", "Watching");
        // The anime found with sub = 2 become the collection, and the profile below counts two of
        // them.
        collector.setProperty("anime", Backendless.Persistence.of(Anime.class).find(
                Constants.setUpQuery("name", "sub = 2")).getCurrentPage());
        Backendless.UserService.update(collector);
        TestSupport.signUp("matesearcher", "secret1", "matesearcher@mail.com");
        // The menu is built with no intent. The account in use is matesearcher, the last one
        // created, which the "block yourself" check below relies on.
        SingleActivity s = openSearch(start(MenuActivity.class, null));
        s.findViewById(R.id.search_user_category).performClick();
        type(s, R.id.search_user_username, "mate");
        SingleActivity list = start(SingleActivity.class, search(s, "username LIKE '%mate%' "));
        ListView users = (ListView) list.findViewById(R.id.user_list_view);
        waitFor(() -> users.getAdapter() != null);
        // "mate" matches matecollector, materival and matesearcher, at rows 0, 1 and 2 as the
        // clicks below use them.
        assertEquals(3, users.getAdapter().getCount());
        // A row that showed another user's picture shows the placeholder for a user without one.
        View row = users.getAdapter().getView(0, null, users);
        ImageView picture = (ImageView) row.findViewById(R.id.user_list_view_profile_image);
        picture.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Row 0's view is passed back as the recycled view for row 1, whose user has no picture.
        // The adapter must reset the image and not keep the bitmap set just above.
        users.getAdapter().getView(1, row, users);
        assertEquals(R.drawable.no_profile_image, shadowOf(picture.getDrawable()).getCreatedFromResId());

        shadowOf(users).performItemClick(0);
        TabActivity profile = start(TabActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("matecollector", profile.getSupportActionBar().getTitle());
        assertEquals("Watching", text(profile, R.id.display_user_status));
        assertEquals("2", text(profile, R.id.display_user_number_of_anime_label));
        assertEquals("0", text(profile, R.id.display_user_number_of_music_label));
        // Navigation item 1 is the anime tab, whose list loads later.
        profile.getSupportActionBar().setSelectedNavigationItem(1);
        RecyclerView anime = (RecyclerView) profile.findViewById(R.id.anime_recycler_view);
        waitFor(() -> anime.getAdapter() != null);
        assertEquals(2, anime.getAdapter().getItemCount());
        profile.findViewById(R.id.display_user_send_mail_button).performClick();
        MailActivity mail = start(MailActivity.class, shadowOf(profile).getNextStartedActivity());
        assertEquals("matecollector", text(mail, R.id.mail_to_edit_text));
        profile.findViewById(R.id.display_user_friend_list_button).performClick();
        // Adding a friend asks through a dialog first. Once friends, the block button is hidden.
        assertEquals("Friend has been added", confirm());
        assertEquals(View.GONE, profile.findViewById(R.id.display_user_black_list_button).getVisibility());

        shadowOf(users).performItemClick(2);
        profile = start(TabActivity.class, shadowOf(list).getNextStartedActivity());
        profile.findViewById(R.id.display_user_black_list_button).performClick();
        // Row 2 is the current account, so blocking is refused with a toast and no dialog opens.
        assertEquals("You cannot block yourself", ShadowToast.getTextOfLatestToast());
        shadowOf(users).performItemClick(1);
        profile = start(TabActivity.class, shadowOf(list).getNextStartedActivity());
        profile.findViewById(R.id.display_user_black_list_button).performClick();
        assertEquals("User has been blocked", confirm());
        shadowOf(users).performItemClick(0);
        profile = start(TabActivity.class, shadowOf(list).getNextStartedActivity());
        // matecollector is now a friend, so the add button is gone.
        assertEquals(View.GONE, profile.findViewById(R.id.display_user_friend_list_button).getVisibility());
        // Both lists are stored locally, so any context reaches the same rows.
        DBHelper db = new DBHelper(list);
        assertEquals("matecollector", db.getAllFriendList().get(0).getUsername());
        assertEquals("materival", db.getAllBlackList().get(0).getUsername());
    }

    /** Opens the account tabs from the main menu. */
    private static TabActivity account() {
        MenuActivity menu = start(MenuActivity.class, null);
        menu.findViewById(R.id.button_five).performClick();
        return start(TabActivity.class, shadowOf(menu).getNextStartedActivity());
    }

    /** Taps the first row of a friend or block list page and picks an action of its dialog. */
    private static void act(View page, int action) {
        ((RecyclerView) page).getChildAt(0).performClick();
        // For a friend row the dialog items are 0 profile, 1 inbox, 2 mail and 3 remove. On the
        // block list, item 0 removes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    @Test
    public void friendListOpensProfileInboxAndMailAndRemoves() {
        TestSupport.signUp("friendly1", "secret1", "friendly1@mail.com");
        // A final argument of 1 puts the row on the friend list page; the block test below passes
        // 0 for the block list.
        new DBHelper(RuntimeEnvironment.getApplication()).insertFriendList("U1", "materival", "null", "2016-05-02 10:00:00", 1);
        TabActivity tab = account();
        View friends = page(tab, FriendListFragment.class);
        act(friends, 0);
        ListView users = (ListView) start(SingleActivity.class, shadowOf(tab).getNextStartedActivity()).findViewById(R.id.user_list_view);
        waitFor(() -> users.getAdapter() != null);
        assertEquals("materival", ((BackendlessUser) users.getAdapter().getItem(0)).getProperty("username"));
        act(friends, 1);
        // The inbox clause has no trailing space, unlike the search clauses.
        assertEquals("sender = 'materival'", ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getWhereClause());
        assertEquals(SingleActivity.class.getName(), started(tab));
        act(friends, 2);
        assertEquals("materival", text(start(MailActivity.class, shadowOf(tab).getNextStartedActivity()), R.id.mail_to_edit_text));
        act(friends, 3);
        assertEquals("materival has been removed from friend list", confirm());
        // Removal updates both the shown list and the database.
        assertEquals(0, ((RecyclerView) friends).getAdapter().getItemCount());
        assertEquals(0, new DBHelper(tab).getAllFriendList().size());
    }

    /** The number of mails the inbox shows, opened from the main menu. */
    private static int inbox() {
        MenuActivity menu = start(MenuActivity.class, null);
        menu.findViewById(R.id.button_seven).performClick();
        ListView mails = (ListView) page(start(TabActivity.class, shadowOf(menu).getNextStartedActivity()), MailListFragment.class)
                .findViewById(R.id.mail_list_view);
        waitFor(() -> mails.getAdapter() != null);
        // The inbox loads its mails later, so the count waits for the adapter.
        return mails.getAdapter().getCount();
    }

    @Test
    public void removingFromTheBlockListShowsTheirMailAgain() {
        TestSupport.signUp("blocker1", "secret1", "blocker1@mail.com");
        new DBHelper(RuntimeEnvironment.getApplication()).insertFriendList("U1", "materival", "null", "2016-05-02 10:00:00", 0);
        // While materival is blocked the inbox shows no mail. After the removal one mail shows, so
        // it comes from materival.
        assertEquals(0, inbox());
        View blocked = page(account(), BlackListFragment.class);
        act(blocked, 0);
        assertEquals("materival has been removed from block list", confirm());
        assertEquals(0, ((RecyclerView) blocked).getAdapter().getItemCount());
        assertEquals(1, inbox());
    }
}
