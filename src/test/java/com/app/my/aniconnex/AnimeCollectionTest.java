/*
 * Checks the watch-list and history tabs filled from the local DBHelper tables against StandIn
 * loaded with anime-data.txt. It also checks the collection tabs filled after a signed-in user
 * collects anime and tags a thread. Lists are read by laying out their RecyclerView tall enough to
 * bind every row, then reading each row's name text.
 */
package com.app.my.aniconnex;

import static com.app.my.aniconnex.AnimeTest.details;
import static com.app.my.aniconnex.AnimeTest.list;
import static com.app.my.aniconnex.AnimeTest.next;
import static com.app.my.aniconnex.AnimeTest.row;
import static com.app.my.aniconnex.AnimeTest.tab;
import static com.app.my.aniconnex.AnimeTest.text;
import static com.app.my.aniconnex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.utilities.DBHelper;
import com.app.my.aniconnex.view.DisplayThreadActivity;
import com.app.my.aniconnex.view.ForumActivity;
import com.app.my.aniconnex.view.MenuActivity;
import com.app.my.aniconnex.view.SingleActivity;
import com.app.my.aniconnex.view.TabActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The watch list and history (menu "recent") and the collection screen's Anime and Thread tabs. */
@RunWith(RobolectricTestRunner.class)
public class AnimeCollectionTest {

    /** Iron Garden 2001, Night Relay 2008, Sky Harbor 1987: A-Z, Z-A, oldest year, newest year. */
    static final String[] SORTS = {"Iron Garden,Night Relay,Sky Harbor", "Sky Harbor,Night Relay,Iron Garden",
            "Sky Harbor,Iron Garden,Night Relay", "Night Relay,Iron Garden,Sky Harbor"};

    /**
     * Loads the server data once for the whole class.
     */
    @BeforeClass
    public static void server() {
        StandIn.restart("src/test/resources/anime-data.txt");
    }

    /**
     * Lays the list out 3000 pixels tall so rows up to the adapter's count are bound before their
     * names are read. The result looks like "Iron Garden,Night Relay,Sky Harbor".
     */
    static String names(RecyclerView list) {
        AnimeTest.layout(list, 3000);
        String[] names = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = text(row(list, i), R.id.list_view_name);
        }
        return String.join(",", names);
    }

    /** The list starts A-Z, then each of the four sort buttons gives its order. */
    static void assertSorts(RecyclerView list) {
        assertEquals(SORTS[0], names(list));
        // The first button gives A-Z again, the order the list already starts in, so SORTS[0] is
        // checked twice.
        int[] fabs = {R.id.list_view_fab_1, R.id.list_view_fab_2, R.id.list_view_fab_3, R.id.list_view_fab_4};
        for (int i = 0; i < 4; i++) {
            ((View) list.getParent()).findViewById(fabs[i]).performClick();
            assertEquals(SORTS[i], names(list));
        }
    }

    @Test
    public void watchListAndHistorySortClearAndOpen() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // The three years, 1987, 2001 and 2008, fix the oldest and newest orders in SORTS.
        db.insertWatchList("A01", "Sky Harbor", 1987, "", "Comedy");
        db.insertWatchList("A03", "Iron Garden", 2001, "", "Drama");
        db.insertWatchList("A04", "Night Relay", 2008, "", "Action");
        // History rows also carry an episode and an update time; Iron Garden's later time puts it
        // first in the history.
        db.insertRecent("A02", "Paper Moon Cafe", 1994, "", "Drama", "5", "2016-01-02 10:00:00");
        db.insertRecent("A03", "Iron Garden", 2001, "", "Drama", "7", "2016-01-03 10:00:00");
        MenuActivity menu = AnimeTest.guestMenu().get();
        menu.navigateToRecent(null);
        TabActivity tabs = next(menu, TabActivity.class);
        RecyclerView watchList = list(tabs, 0);
        assertSorts(watchList);
        // After the last sort, newest year first, row 0 is Night Relay, so the opened details
        // belong to A04.
        row(watchList, 0).performClick();
        waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals("Night Relay", shadowOf(tabs).getNextStartedActivity().getStringExtra("AppTitle"));
        assertEquals("A04", ObjectHolder.getInstance().getAnime().getObjectId());

        RecyclerView history = list(tabs, 1);
        assertEquals("Iron Garden,Paper Moon Cafe", names(history));
        assertEquals("7", text(row(history, 0), R.id.list_view_episode_text));
        // The history tab hides the sort menu that the watch-list tab shows.
        assertEquals(View.GONE, tab(tabs, 1).findViewById(R.id.list_view_action_menu).getVisibility());
        row(history, 1).performClick();
        waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        // Opening a history row also shows a toast naming the anime and the episode saved for it,
        // 5 here.
        assertEquals("You were watching Paper Moon Cafe 5", ShadowToast.getTextOfLatestToast());
        // Clearing needs the confirm dialog; afterwards both the adapter and the recent table are
        // empty.
        tab(tabs, 1).findViewById(R.id.anime_clear_history).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(0, history.getAdapter().getItemCount());
        assertEquals(0, db.numberOfRowsRecent());
    }

    /** A row tapped just before leaving the screen opens nothing; tapped again on a new screen, it opens. */
    @Test
    public void watchListRowTappedThenScreenLeft() {
        new DBHelper(RuntimeEnvironment.getApplication()).insertWatchList("A01", "Sky Harbor", 1987, "", "Comedy");
        ActivityController<MenuActivity> menu = AnimeTest.guestMenu();
        menu.get().navigateToRecent(null);
        ActivityController<TabActivity> left = Robolectric.buildActivity(TabActivity.class,
                shadowOf(menu.get()).getNextStartedActivity()).setup().visible();
        row(list(left.get(), 0), 0).performClick();
        // The screen is paused, stopped and destroyed right after the tap, before any wait.
        left.pause().stop().destroy();
        // The menu is resumed, as when returning to it, before a new watch-list screen is started.
        menu.pause().resume().get().navigateToRecent(null);
        TabActivity tabs = next(menu.get(), TabActivity.class);
        row(list(tabs, 0), 0).performClick();
        waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals("Sky Harbor", shadowOf(tabs).getNextStartedActivity().getStringExtra("AppTitle"));
    }

    @Test
    public void collectionTabsShowTheUsersAnimeAndThreadsAfterLogin() {
        // The new user starts with no collection, so what the collection screen shows comes from
        // the taps below.
        TestSupport.signUp("animefan2", "secret1", "fan2@mail.com");
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        // The details of list positions 0, 2 and 3 are opened and collected; these are the three
        // anime the collection tab sorts later.
        for (int position : new int[]{0, 2, 3}) {
            ActivityController<TabActivity> details = details(menu, position);
            tab(details.get(), 0).findViewById(R.id.movie_collection).performClick();
            details.pause();
            waitFor(() -> "Update Successful".equals(ShadowToast.getTextOfLatestToast()));
            // The toast is reset after each success so the next round waits for its own toast.
            ShadowToast.reset();
        }
        menu.pause().resume().get().navigateToForum(null);
        SingleActivity categories = next(menu.get(), SingleActivity.class);
        ((RecyclerView) categories.findViewById(R.id.forum_menu_recycler_view)).getChildAt(1).performClick();
        ForumActivity forum = next(categories, ForumActivity.class);
        RecyclerView threads = (RecyclerView) forum.findViewById(R.id.forum_recycler_view);
        waitFor(() -> threads.getAdapter() != null);
        AnimeTest.layout(threads, 800).getChildAt(0).performClick();
        shadowOf(next(forum, DisplayThreadActivity.class)).clickMenuItem(R.id.menu_tag_thread);
        waitFor(() -> "Update Successful".equals(ShadowToast.getTextOfLatestToast()));

        MenuActivity again = AnimeTest.relogin().get();
        again.navigateToCollection(null);
        TabActivity tabs = next(again, TabActivity.class);
        RecyclerView anime = list(tabs, 0);
        // Unlike the history tab, the collection's anime tab shows the sort menu, and its rows
        // sort the same way as the watch list.
        assertEquals(View.VISIBLE, tab(tabs, 0).findViewById(R.id.list_view_action_menu).getVisibility());
        assertSorts(anime);
        RecyclerView collected = AnimeTest.layout((RecyclerView) tab(tabs, 1).findViewById(R.id.forum_recycler_view), 800);
        // The tagged thread is the only one in the thread tab.
        assertEquals(1, collected.getAdapter().getItemCount());
        assertEquals("Best openings of the season", text(collected.getChildAt(0), R.id.forum_list_view_title));
    }
}
